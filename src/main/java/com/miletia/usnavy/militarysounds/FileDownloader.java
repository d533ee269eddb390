/*
 * Fetches one URL per queued request on the IntentService worker thread and streams it to a file.
 * Each request gets a fresh CancelSignal in the volatile task field, which onDestroy cancels from
 * the main thread. Any of three failures ends in an ERROR broadcast carrying a readable message: a
 * status outside 2xx, a content type starting with a listed unacceptable MIME type, or an
 * IOException.
 */
package com.miletia.usnavy.militarysounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's
 * extras.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.miletia.usnavy.militarysounds.FileDownloader.broadcast.";
	private static final String EXTRA_PROGRESS_BYTES = "com.miletia.usnavy.militarysounds.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.miletia.usnavy.militarysounds.extra.TOTAL_BYTES";

	private LocalBroadcastManager broadcastManager;
	private volatile DownloadTask task;

	public FileDownloader() {
		super("FileDownloader");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Stops a download that is still running when the service is torn down.
	 */
	@Override
	public void onDestroy() {
		DownloadTask running = task;
		if (running != null) {
			running.cancel();
		}
		super.onDestroy();
	}
	private void broadcast(Intent broadcastIntent, String name, Intent request) {
		broadcastIntent.setAction(BROADCAST_PREFIX + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastError(Intent request, String fromUri, String reason) {
		broadcast(new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, fromUri, reason)), "ERROR", request);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		// A missing EXTRA_TO_PATH extra makes this constructor throw before anything is broadcast.
		final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		task = new CancelSignal();
		broadcast(new Intent(), "DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 304 /
			// 100 is 3 and fails. An invalid response reports -1, which gives 0 and also fails.
			if (code / 100 != 2) {
				broadcastError(intent, fromUri, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (contentType != null && unacceptable != null) {
				for (String mimeType : unacceptable) {
					// A prefix test, so text/html also matches text/html; charset=utf-8.
					if (contentType.startsWith(mimeType)) {
						broadcastError(intent, fromUri, contentType);
						return;
					}
				}
			}
			// getContentLength gives -1 when the server sends no length, and PROGRESS then carries
			// -1 as the total.
			long total = connection.getContentLength();
			// Creates missing parent folders. If they still can't be made, FileOutputStream fails
			// next with an IOException.
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long progress = 0;
				int count;
				// The cancel check comes before each read, so a cancel takes effect within one
				// 8192-byte chunk. read returns -1 at the end of the stream.
				while (!task.isCancelled() && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					progress += count;
					// Sends one PROGRESS broadcast per chunk with the running byte count: after
					// three full reads, progress is 24576.
					broadcast(new Intent().putExtra(EXTRA_PROGRESS_BYTES, progress).putExtra(EXTRA_TOTAL_BYTES, total), "PROGRESS", intent);
				}
			}
			if (task.isCancelled()) {
				// A cancelled download leaves no partial file.
				file.delete();
				broadcast(new Intent(), "CANCELLED", intent);
			}
			else {
				broadcast(new Intent(), "DOWNLOADED", intent);
			}
		} catch (IOException e) {
			// A failure during the copy also deletes the partial file.
			file.delete();
			broadcastError(intent, fromUri, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in finally, so every path, including the early HTTP and MIME returns, drops
			// the signal that onDestroy would cancel.
			task = null;
		}
	}
}
