/*
 * Shows the song list from SongsManager and, on a tap, either returns the chosen index to the
 * calling activity, downloads the song, or offers the full app. A row whose "songDownloaded" value
 * equals the download-button drawable counts as not yet downloaded. Free titles are fetched by
 * FileDownloadTask when online, and other titles raise the store dialog from
 * createLinkedAlertDialog. The task streams the file over HTTP into the songs path and shows
 * progress in kilobytes in a ProgressDialog. When it finishes, it starts this activity again with
 * CLEAR_TOP and FORWARD_RESULT.
 */
package com.obdemex.rocklullabies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class PlayListActivity extends ListActivity {
	/**
	 * Backs the list adapter and is replaced in onCreate by the SongsManager playlist; each map
	 * carries at least "songTitle" and "songDownloaded".
	 */
	public ArrayList<HashMap<String, Object>> songsList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Appended to the upgrade dialog text and to both store URIs, so it must match the full app's
	 * package id.
	 */
	public static final String FULL_PAID_APPLICATION_PACKAGE = "com.example.rocklullabiesfull";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);

		SongsManager plm = new SongsManager(this);
		this.songsList = plm.getPlayList();



		// "songTitle" is bound to R.id.songTitle and the "songDownloaded" value, a drawable
		// resource id, to R.id.btnDonwload, so each row's icon comes from its map.
		ListAdapter adapter = new SimpleAdapter(this, songsList,
				R.layout.playlist_item, new String[] { "songTitle",
				"songDownloaded" }, new int[] { R.id.songTitle,
		R.id.btnDonwload });

		setListAdapter(adapter);

		ListView lv = getListView();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is used directly as the song index, because the adapter rows
				// follow the playlist order.
				int songIndex = position;

				// The playlist is read again at click time instead of from the field, so the
				// download state checked below is the one SongsManager gives now.
				SongsManager sm = new SongsManager(PlayListActivity.this);
				ArrayList<HashMap<String, Object>> songsList = sm.getPlayList();

				// The cast unboxes the stored resource id; only rows still showing the download
				// drawable take the download or upgrade path.
				if ((Integer) songsList.get(songIndex).get("songDownloaded") == R.drawable.img_btn_download) {

					// The free list is matched on title plus ".mp3"; for example, "Song A" is
					// looked up as "Song A.mp3".
					if (Utilities.getFreeSongNames().contains(
							songsList.get(songIndex).get("songTitle") + ".mp3")) {
						if (Utilities
								.isOnline(PlayListActivity.this)) {
							// The same "<title>.mp3" string becomes the task's only parameter, and
							// the task also uses it as the local file name.
							new FileDownloadTask(PlayListActivity.this)
									.execute(songsList.get(songIndex).get(
											"songTitle")
											+ ".mp3");
						} else {
							// When offline, a notice is shown that cannot be cancelled; its OK
							// button only closes it.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									PlayListActivity.this);
							builder.setMessage(
									getResources().getString(
											R.string.str_no_connection))
									.setCancelable(false)
									.setPositiveButton(
											getResources().getString(
													R.string.str_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

												}
											});
							AlertDialog alert = builder.create();
							alert.show();

						}

					} else {
						// Titles outside the free list get the upgrade dialog instead of a
						// download.
						AlertDialog alert = createLinkedAlertDialog(PlayListActivity.this);
						alert.show();

					}

				} else {
					// The song is already downloaded, so its index goes back under the extra
					// "songIndex" with result code 100, and finish() returns to the caller.
					Intent in = new Intent(getApplicationContext(),
							AndroidBuildingMusicPlayerActivity.class);
					in.putExtra("songIndex", songIndex);
					setResult(100, in);

					finish();
				}
			}
		});
	}

	/**
	 * Builds a dialog but does not show it. Its message is str_download_full followed by the
	 * package id, with web URLs linked. The positive button opens the store app page for the full
	 * package and falls back to the web store page when no activity handles the market: URI. The
	 * negative button only dismisses it.
	 */
	public static AlertDialog createLinkedAlertDialog(final Context context) {
		TextView message = new TextView(context);
		message.setPadding(10, 10, 10, 10);
		final SpannableString s = new SpannableString(context.getResources()
				.getString(R.string.str_download_full)
				+ FULL_PAID_APPLICATION_PACKAGE);

		Linkify.addLinks(s, Linkify.WEB_URLS);


		message.setText(s);

		// Without this movement method the linked spans would be drawn but would not respond to
		// taps.
		message.setMovementMethod(LinkMovementMethod.getInstance());

		return new AlertDialog.Builder(context)
				.setTitle(
						context.getResources().getString(
								R.string.str_free_version)).setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(
						context.getResources().getString(
								R.string.str_go_to_play),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface,
									int i) {
								try {
									context.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ FULL_PAID_APPLICATION_PACKAGE)));
								} catch (android.content.ActivityNotFoundException anfe) {
									// No market app installed, open the store page in a browser instead
									context.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id="
													+ FULL_PAID_APPLICATION_PACKAGE)));
								}
							}
						})
				.setNegativeButton(
						context.getResources().getString(R.string.str_no_thanks),
						null).setView(message).create();
	}
	

	/**
	 * Downloads one file named by its single String parameter. It publishes byte counts as Long
	 * progress and returns one of the END_CODE values. As an inner class it calls the enclosing
	 * activity's getApplicationContext and startActivity in onPostExecute.
	 */
	public class FileDownloadTask extends AsyncTask<String, Long, Integer> {

		private Activity context;
		private HttpClient httpclient;

		/**
		 * Starts as END_CODE_UNKNOWN_RESULT and is set only from onPostExecute.
		 */
		private int activityResult = -1;
		public int END_CODE_SUCCESS = 0;
		public int END_CODE_NOT_ENOUGH_SPACE = 1;
		public int END_CODE_SOME_ERROR = 2;
		public int END_CODE_UNKNOWN_RESULT = -1;

		private long downloadedBytes = 0L;
		private long fileSizeBytes = 0L;

		/**
		 * True from onPreExecute until onPostExecute or onCancelled runs.
		 */
		private boolean isActive = false;

		private String fileNameString = "";
		/**
		 * Starts as the primary base URL; doInBackground replaces it with the full file URL, so
		 * one task instance fetches a single file.
		 */
		private String storageURL = "http://storage-one.example/songs/";

		ProgressDialog progressDialog;

		public FileDownloadTask(Activity ctx) {
			this.context = ctx;
			this.httpclient = new DefaultHttpClient();
		}

		@Override
		protected void onPreExecute() {
			isActive = true;

			progressDialog = new ProgressDialog(context);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(context.getResources().getString(
					R.string.str_loading_title));
			progressDialog.setMessage(context.getResources().getString(
					R.string.str_loading_msg));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			// The maximum of 1 is a placeholder until doInBackground sets it to the file size in
			// kilobytes.
			progressDialog.setMax(1);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// AsyncTask calls this instead of onPostExecute once cancel has been requested, so the
			// client must be shut down and the dialog dismissed here too.
			httpclient.getConnectionManager().shutdown();
			progressDialog.dismiss();
			isActive = false;
		}

		public long getDownloadedBytes() {
			return downloadedBytes;
		}

		public long getFileSizeBytes() {
			return fileSizeBytes;
		}

		public boolean isActive() {
			return isActive;
		}

		public String getFileNameString() {
			return fileNameString;
		}

		public int getActivityResult() {
			return activityResult;
		}

		public void setActivityResult(int activityResult) {
			this.activityResult = activityResult;
		}

		/**
		 * Resolves the URL, compares the Content-Length with the free space, then copies the body
		 * byte by byte into the file. Returns END_CODE_SUCCESS, END_CODE_NOT_ENOUGH_SPACE,
		 * END_CODE_SOME_ERROR after an IOException, or END_CODE_UNKNOWN_RESULT when cancelled
		 * during the copy.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			Integer result = END_CODE_UNKNOWN_RESULT;
			File file = null;
			FileOutputStream fos = null;

			try {
				this.fileNameString = params[0];
				
                // Fall back to the secondary storage when the file is missing on the primary one
                if (!Utilities.checkIfURLExists(storageURL + this.fileNameString.replace(" ", "+").toLowerCase())) {
                    this.storageURL = "http://storage-two.example/lullabies/";
                    // In both branches the file part of the URL is the name with spaces turned
                    // into '+' and lower-cased; for example, "Rock Song.mp3" becomes
                    // "rock+song.mp3".
                    this.storageURL = storageURL + this.fileNameString.replace(" ", "+").toLowerCase();
                } else {
                    this.storageURL = storageURL + this.fileNameString.replace(" ", "+").toLowerCase();
                }

				Log.d("FileDownloadTask", "sdcard getting");
				// Free space is measured on the external storage root, while the file itself goes
				// under Utilities.getSongsPath.
				File sdcard = Environment.getExternalStorageDirectory();
				String path = Utilities.getSongsPath(context);

				long startTime = System.currentTimeMillis();
				Log.d("FileDownloadTask", "download begining");
				Log.d("FileDownloadTask", "download url: " + storageURL);
				Log.d("FileDownloadTask", "downloaded file name: "
						+ fileNameString);

				HttpGet httpget = new HttpGet(this.storageURL);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				this.fileSizeBytes = entity.getContentLength();

				int freeMb = getSpaceInMbForFile(sdcard.getPath());
				
				// Integer division rounds down. A 5,500,000-byte file gives 5 MB and 5371 KB, so
				// the space check works in whole megabytes.
				long fileSizeInMb = this.fileSizeBytes
						/ (long) FileDownloadTask.BYTE_IN_MB;
				
				long fileSizeInKb = this.fileSizeBytes
						/ (long) FileDownloadTask.BYTE_IN_KB;
				
                this.progressDialog.setMax(Utilities.safeLongToInt(fileSizeInKb));
                
				Log.d("FileDownloadTask", "Free size/File size: " + freeMb
						+ "/" + fileSizeInMb);

				// Equal values pass; 5 MB needed with 5 MB free still downloads.
				if (fileSizeInMb <= freeMb) {

					InputStream is = entity.getContent();
					BufferedInputStream bis = new BufferedInputStream(is);

					File directory = new File(path);
					if (!directory.exists())
						directory.mkdirs();

					file = new File(path, fileNameString);
					// createNewFile runs only for a new file, and FileOutputStream truncates an
					// existing one, so a re-download overwrites it.
					if (!file.exists()) {
						file.createNewFile();
						Log.d("FileDownloadTask", "file created");
					}
					fos = new FileOutputStream(file);

					int bytesInMbyte = (int) FileDownloadTask.BYTE_IN_MB;
					// Holds up to one megabyte before each write to disk.
					ByteArrayBuffer baf = new ByteArrayBuffer(bytesInMbyte);

					long fileLength = 0;
					int current = 0;
					// Progress is published every 65,536 bytes (64 KB); at 131,072 bytes the
					// dialog shows 128.
					int delayKbCoef = 65536;
					
					while ((current = bis.read()) != -1) {
						// Cancellation is checked before each byte; the stream is closed and the
						// unknown code returned.
						if (isCancelled()) {
							Log.d("FileDownloadTask", "download canceled");
							fos.close();
							result = END_CODE_UNKNOWN_RESULT;
							return result;
						}

						fileLength++;
						baf.append((byte) current);
						
						// Write the buffer out each time a full megabyte has been collected
						if (baf.length() % bytesInMbyte == 0) {
							fos.write(baf.toByteArray());
							baf.clear();
							fos.flush();
						}
						
						if (fileLength % (delayKbCoef) == 0)
							publishProgress(fileLength);
					}

					// Writes the last partial megabyte; a file of exactly N megabytes leaves this
					// buffer empty.
					if (baf.length() > 0) {
						fos.write(baf.toByteArray());
						baf.clear();
						fos.flush();
					}

					fos.close();
					Log.d("FileDownloadTask", "download ready in "
							+ ((System.currentTimeMillis() - startTime) / 1000)
							+ " sec");
					result = END_CODE_SUCCESS;

				} else {
					Log.d("FileDownloadTask", context.getString(
							R.string.string_not_enough_space));
					// On this path nothing has been read or written.
					result = END_CODE_NOT_ENOUGH_SPACE;

				}

			} catch (IOException e) {
				Log.e("FileDownloadTask", "Error: "
						+ (e.getMessage() != null ? e.getMessage() : context.getString(
								R.string.str_some_err)));
				result = END_CODE_SOME_ERROR;

				// Closes and drops a partly written file, which would otherwise show as downloaded.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException closeError) {
					}
					file.delete();
				}
				
				// Once cancel is requested, AsyncTask calls onCancelled instead of onPostExecute,
				// so this error code never reaches onPostExecute.
				this.cancel(true);
			}

			return result;
		}

		/**
		 * Multiplies the available blocks by the block size and truncates to whole megabytes. For
		 * example, 2,000 blocks of 4,096 bytes give 8,192,000 bytes, which is 7 MB.
		 */
		private int getSpaceInMbForFile(String filepath) {
			StatFs sf = new StatFs(filepath);
			@SuppressWarnings("deprecation")
			long blocks = sf.getAvailableBlocks();
			@SuppressWarnings("deprecation")
			long blockSize = sf.getBlockSize();
			long totalBytes = (blocks * blockSize);

			return (int) (totalBytes / BYTE_IN_MB);
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread and converts bytes to kilobytes to match the unit of the
			// dialog's maximum.
			this.downloadedBytes = values[0];
			long downloadedKilobytes = this.downloadedBytes / (long) BYTE_IN_KB;
			this.progressDialog
					.setProgress(Utilities.safeLongToInt(downloadedKilobytes));
		}

		/**
		 * These are float values, so callers cast them to long before dividing a long byte count.
		 */
		public final static float BYTE_IN_MB = 1024.0F * 1024.0F;
		public final static float BYTE_IN_KB = 1024.0F;

		/**
		 * Runs only when the task was not cancelled. It shuts down the client, stores the code and
		 * dismisses the dialog, then starts PlayListActivity again.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			httpclient.getConnectionManager().shutdown();
			isActive = false;

			// A null result is stored as END_CODE_UNKNOWN_RESULT.
			if (result != null) {
				setActivityResult(result);
			} else {
				setActivityResult(END_CODE_UNKNOWN_RESULT);
			}

			progressDialog.dismiss();

			Intent in = new Intent(getApplicationContext(),
					PlayListActivity.class);
			// FORWARD_RESULT passes this activity's result target to the new instance. CLEAR_TOP
			// removes any activities above an existing PlayListActivity in the task.
			in.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);

		}

	}

}
