/*
 * Plays the song picked from the list. The playlist button starts PlayListActivity for a result,
 * and onActivityResult reads the returned songIndex. playSong then looks that index up in a
 * freshly built SongsManager catalogue and gives its file path to the one MediaPlayer, which is
 * made in onCreate and released in onDestroy.
 */
package com.obdemex.rocklullabies;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

/**
 * The player screen. Its button opens PlayListActivity, which returns the picked song's index
 * with result code 100.
 */
public class AndroidBuildingMusicPlayerActivity extends Activity {
	private MediaPlayer mp;
	private TextView songTitleLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		songTitleLabel = findViewById(R.id.songTitle);
		mp = new MediaPlayer();

		findViewById(R.id.btnPlaylist).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(),
								PlayListActivity.class);
						startActivityForResult(i, 100);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 100) {
			// Only the result code is tested here; songIndex is a catalogue position, 0 to 3.
			playSong(data.getExtras().getInt("songIndex"));
		}
	}

	public void playSong(int songIndex) {
		HashMap<String, Object> song = new SongsManager(this).getPlayList().get(
				songIndex);
		try {
			// reset puts the player back in its idle state, the only one where setDataSource is
			// allowed, so a second pick works after a song has played.
			mp.reset();
			mp.setDataSource((String) song.get("songPath"));
			// prepare blocks until the file is ready. A song that is not downloaded yet fails here
			// with IOException, which is only logged, so the title label keeps its old text.
			mp.prepare();
			mp.start();
			songTitleLabel.setText((String) song.get("songTitle"));
		} catch (IOException e) {
			Log.e("AndroidBuildingMusicPlayerActivity", "Cannot play song", e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mp.release();
	}
}
