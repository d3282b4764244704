/*
 * Runs the first song's download under Robolectric against StorageServer, which serves a temporary
 * folder over HTTP. Each test places or withholds the file, clicks row 0 and waits for the task on
 * a single-thread executor. It then runs the main looper so the task's UI callbacks happen, and
 * checks the saved bytes, the FileDownloadTask log, the dialog and whether the list is reopened.
 */
package com.obdemex.rocklullabies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StorageServer;

/** Clicks on the free, undownloaded first song, "Rock A Bye Baby", against stubs/StorageServer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Each test instance gets a new executor, which is needed because downloadFirstSong shuts it
	 * down for good.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private PlayListActivity activity;
	private File song;

	@Before
	public void setUp() throws Exception {
		server = StorageServer.start(storage.getRoot());
		// AsyncTask work runs on this executor, so awaitTermination can wait for it.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// 1000 MB free where the task measures it.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 256000, 256000);
		activity = Robolectric.buildActivity(PlayListActivity.class).setup().get();
		song = new File(Utilities.getSongsPath(activity), "Rock A Bye Baby.mp3");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private byte[] serve(String folder, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding Random with the size makes the content repeatable; the returned bytes are what
		// the saved file must equal.
		new Random(size).nextBytes(bytes);
		new File(storage.getRoot(), folder).mkdirs();
		// The first song's title in lower case with + for each space: the path the download must
		// ask for in that folder for the success tests to pass.
		Files.write(new File(storage.getRoot(), folder + "/rock+a+bye+baby.mp3").toPath(), bytes);
		return bytes;
	}

	private void downloadFirstSong() throws Exception {
		activity.getListView().performItemClick(null, 0, 0);
		// Shutdown comes after the click, which has already queued the task. awaitTermination
		// returns once the background work is done, and idle then runs the callbacks it posted to
		// the main thread.
		background.shutdown();
		assertTrue(background.awaitTermination(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean logged(int level, String text) {
		return ShadowLog.getLogsForTag("FileDownloadTask").stream()
				.anyMatch(item -> item.type == level && item.msg.contains(text));
	}

	@Test
	public void downloadsFromStorageOneAndListsTheSongAgain() throws Exception {
		byte[] bytes = serve("songs", 1200 * 1024);
		downloadFirstSong();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertArrayEquals(bytes, Files.readAllBytes(song.toPath()));
		assertTrue(logged(Log.DEBUG, "download ready"));
		assertEquals(PlayListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.drawable.img_btn_play, new SongsManager(activity).getPlayList().get(0).get("songDownloaded"));
	}

	@Test
	public void fallsBackToStorageTwo() throws Exception {
		// Nothing is under songs/, so that request gets 404 and the file must come from
		// lullabies/.
		byte[] bytes = serve("lullabies", 300 * 1024);
		downloadFirstSong();
		assertArrayEquals(bytes, Files.readAllBytes(song.toPath()));
	}

	@Test
	public void writesNothingWithoutEnoughSpace() throws Exception {
		// Zero free and zero available blocks leave 0 bytes, less than the 1,228,800-byte song.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 0, 0);
		serve("songs", 1200 * 1024);
		downloadFirstSong();
		assertFalse(song.exists());
		assertTrue(logged(Log.DEBUG, activity.getString(R.string.string_not_enough_space)));
	}

	@Test
	public void storageThatDoesNotAnswerCancelsTheTask() throws Exception {
		// Stopped before the click, so every request is refused and surfaces as an IOException in
		// the task.
		server.stop(0);
		serve("songs", 300 * 1024);
		downloadFirstSong();
		assertFalse(song.exists());
		assertTrue(logged(Log.ERROR, "Error: "));
		// Cancelled: onPostExecute, which opens the list again, does not run.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void connectionDroppedPartwayLeavesNoFile() throws Exception {
		// Announces 1200 KB, sends 300 KB and drops the connection.
		server.createContext("/songs/", exchange -> {
			boolean get = "GET".equals(exchange.getRequestMethod());
			// This context's /songs/ prefix is longer than StorageServer's /, so it takes those
			// requests. A HEAD gets 200 with no body, while the GET promises 1,228,800 bytes and
			// closes after 307,200.
			exchange.sendResponseHeaders(200, get ? 1200 * 1024 : -1);
			if (get)
				exchange.getResponseBody().write(new byte[300 * 1024]);
			exchange.close();
		});
		downloadFirstSong();
		assertFalse(song.exists());
	}
}
