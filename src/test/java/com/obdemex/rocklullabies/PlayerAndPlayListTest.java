/*
 * Checks the player and the playlist under Robolectric without a network. It covers the playlist
 * launch, the rows and their icons, a picked downloaded song coming back as result code 100 and
 * playing, the no-connection alert for a free song and the full-version dialog for a paid one.
 * FREE_SONG, DOWNLOADED_SONG and PAID_SONG are rows 0, 1 and 3: Rock A Bye Baby, Hush Little Baby
 * and Thunder Goodnight. Song files are created empty so SongsManager sees them as downloaded, and
 * ShadowMediaPlayer fakes playback.
 */
package com.obdemex.rocklullabies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerAndPlayListTest {
	// Catalogue order of SongsManager: two free songs, then two of the full version.
	private static final int FREE_SONG = 0, DOWNLOADED_SONG = 1, PAID_SONG = 3;

	private PlayListActivity playList() {
		return Robolectric.buildActivity(PlayListActivity.class).setup().get();
	}

	private static File songFile(Context context, int index) throws Exception {
		File file = new File((String) new SongsManager(context).getPlayList().get(index).get("songPath"));
		file.getParentFile().mkdirs();
		// An empty file is enough, since SongsManager only checks that it exists and playback is
		// faked.
		file.createNewFile();
		return file;
	}

	private static void click(PlayListActivity activity, int position) {
		// The view may be null and the id equals the position; the click reaches the list's item
		// click listener.
		activity.getListView().performItemClick(null, position, position);
	}

	// Dialog buttons hand their clicks to the main looper.
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startOpensThePlayListForAResult() {
		AndroidBuildingMusicPlayerActivity player = Robolectric
				.buildActivity(AndroidBuildingMusicPlayerActivity.class).setup().get();
		player.findViewById(R.id.btnPlaylist).performClick();
		Intent started = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(PlayListActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void listShowsEveryTitleWithItsDownloadIcon() throws Exception {
		// Created before the activity is built, so the list read at setup can see the file.
		songFile(RuntimeEnvironment.getApplication(), DOWNLOADED_SONG);
		PlayListActivity activity = playList();
		ListView list = activity.getListView();
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(activity.songsList.get(i).get("songTitle"),
					((TextView) row.findViewById(R.id.songTitle)).getText().toString());
			// getCreatedFromResId gives the drawable resource the image was loaded from, which is
			// compared with the icon SongsManager chose for that row.
			int icon = shadowOf(((ImageView) row.findViewById(R.id.btnDonwload)).getDrawable())
					.getCreatedFromResId();
			assertEquals(i == DOWNLOADED_SONG ? R.drawable.img_btn_play : R.drawable.img_btn_download, icon);
		}
	}

	@Test
	public void pickedDownloadedSongComesBackToThePlayerAndPlays() throws Exception {
		AndroidBuildingMusicPlayerActivity player = Robolectric
				.buildActivity(AndroidBuildingMusicPlayerActivity.class).setup().get();
		File file = songFile(player, DOWNLOADED_SONG);
		// A 1000 ms song with no preparation delay, registered for this path, lets prepare and
		// start succeed on the empty file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		player.findViewById(R.id.btnPlaylist).performClick();
		Intent request = shadowOf(player).getNextStartedActivityForResult().intent;

		// Robolectric does not launch the requested activity, so the list is built separately and
		// its result is handed back by hand with receiveResult.
		PlayListActivity activity = playList();
		click(activity, DOWNLOADED_SONG);
		assertTrue(activity.isFinishing());
		assertEquals(100, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(DOWNLOADED_SONG, result.getIntExtra("songIndex", -1));

		shadowOf(player).receiveResult(request, 100, result);
		// mp is private, so it is read by reflection.
		MediaPlayer mp = ReflectionHelpers.getField(player, "mp");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(mp).getDataSource());
		assertEquals("Hush Little Baby", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
	}

	@Test
	public void freeSongOfflineShowsTheNoConnectionAlert() {
		PlayListActivity activity = playList();
		// A null active network makes Utilities.isOnline return false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		click(activity, FREE_SONG);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.str_no_connection), shadowOf(alert).getMessage());
		assertEquals(activity.getString(R.string.str_ok),
				alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void paidSongOffersTheFullVersion() {
		PlayListActivity activity = playList();
		// With checkActivities on, starting an intent that nothing resolves throws, so each link
		// the dialog may open is registered first.
		shadowOf(activity.getApplication()).checkActivities(true);
		String store = "http://play.google.com/store/apps/details?id=com.example.rocklullabiesfull";
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(store));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());

		click(activity, PAID_SONG);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.str_free_version), shadowOf(dialog).getTitle());
		Spanned message = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
		// The dialog body is a TextView whose first URLSpan carries the store address.
		assertEquals(store, message.getSpans(0, message.length(), URLSpan.class)[0].getURL());
		// No market app: the store page opens in the browser.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());

		String market = "market://details?id=com.example.rocklullabiesfull";
		// Once the market link resolves too, the same button opens it instead of the browser page.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(market)), new ResolveInfo());
		click(activity, PAID_SONG);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());

		click(activity, PAID_SONG);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// getNextStartedActivity removes what it returns, so null means the negative button
		// started nothing new.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void safeLongToIntRefusesValuesOutsideInt() {
		// Integer.MAX_VALUE + 1L is 2147483648, one above the int range.
		assertThrows(IllegalArgumentException.class, () -> Utilities.safeLongToInt(Integer.MAX_VALUE + 1L));
	}
}
