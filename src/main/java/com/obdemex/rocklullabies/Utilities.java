/*
 * Static helpers for the playlist and download code: the free songs' file names, a connectivity
 * check, a HEAD probe of a song address, the songs folder and a range-checked long-to-int
 * conversion. The free names are the first two SONG_TITLES of SongsManager with ".mp3", the same
 * names it builds its file paths from.
 */
package com.obdemex.rocklullabies;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class Utilities {

	/** File names of the songs that the free version downloads. */
	public static List<String> getFreeSongNames() {
		return Arrays.asList("Rock A Bye Baby.mp3", "Hush Little Baby.mp3");
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null, and so false.
		return netInfo != null && netInfo.isConnected();
	}

	/** True when a HEAD request for the address answers 200. */
	public static boolean checkIfURLExists(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url)
					.openConnection();
			con.setRequestMethod("HEAD");
			// getResponseCode sends the request; 404 or any other code gives false, and a
			// malformed address or an unreachable host ends in the IOException branch.
			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return false;
		}
	}

	/** The folder on external storage that holds the downloaded songs. */
	public static String getSongsPath(Context context) {
		return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
				.getPath();
	}

	public static int safeLongToInt(long l) {
		// For example 3000000000L throws, while -5L comes back as -5.
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(l
					+ " cannot be cast to int without changing its value.");
		}
		return (int) l;
	}
}
