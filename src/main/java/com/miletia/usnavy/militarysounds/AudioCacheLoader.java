/*
 * Loads an audio cache file on the IntentService worker thread and answers by local broadcast.
 * Each request reads the file named in its extras into a fresh AudioCacheMap. A map that loads
 * completely is registered with AudioCacheService under that filename. onDestroy can stop a read
 * in progress through the shared task field.
 */
package com.miletia.usnavy.militarysounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file EXTRA_FILENAME into a new map, registers it with AudioCacheService and
 * replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.miletia.usnavy.militarysounds.AudioCacheLoader.broadcast.";

	/**
	 * Volatile because onHandleIntent sets it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile DownloadTask task;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	@Override
	public void onDestroy() {
		DownloadTask running = task;
		if (running != null) {
			running.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = new AudioCacheMap();
		task = new CancelSignal();
		String reply;
		try {
			map.load(this, filename, task);
			// load returns normally when cancelled and leaves a partial map, so the flag is
			// checked here and a partial map is never registered.
			if (task.isCancelled()) {
				reply = "CANCELLED";
			}
			else {
				AudioCacheService.registerMap(filename, map);
				reply = "LOADED";
			}
		} catch (FileNotFoundException e) {
			reply = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			reply = "ERROR";
		}
		// Cleared before replying, so a later onDestroy has nothing left to cancel.
		task = null;
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, filename included, so a receiver can match the reply
		// to its request.
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
