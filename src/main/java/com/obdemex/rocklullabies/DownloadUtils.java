/*
 * Declares an empty public class with no fields or methods.
 */
package com.obdemex.rocklullabies;

public class DownloadUtils {
}
