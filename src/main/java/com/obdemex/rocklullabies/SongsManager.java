/*
 * Builds the playlist afresh on each call, with one map per title in SONG_TITLES order. A song's
 * list index is therefore the songIndex the player later uses, and whether its file exists is
 * checked on disk every time.
 */
package com.obdemex.rocklullabies;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The song catalogue, in a fixed order. A song's file is its title with ".mp3" in the songs
 * folder.
 */
public class SongsManager {
	private static final String[] SONG_TITLES = { "Rock A Bye Baby",
			"Hush Little Baby", "Highway Lullaby", "Thunder Goodnight" };

	private Context context;

	public SongsManager(Context context) {
		this.context = context;
	}

	public ArrayList<HashMap<String, Object>> getPlayList() {
		ArrayList<HashMap<String, Object>> songsList = new ArrayList<HashMap<String, Object>>();
		String path = Utilities.getSongsPath(context);
		for (String title : SONG_TITLES) {
			File file = new File(path, title + ".mp3");
			HashMap<String, Object> song = new HashMap<String, Object>();
			song.put("songTitle", title);
			song.put("songPath", file.getPath());
			// The value is a drawable resource id, not a boolean: the play icon once the file
			// exists, the download icon otherwise.
			song.put("songDownloaded", file.exists() ? R.drawable.img_btn_play
					: R.drawable.img_btn_download);
			songsList.add(song);
		}
		return songsList;
	}
}
