/*
 * Writes a registered AudioCacheMap back to its private file on the IntentService worker thread,
 * as a foreground service on API 26 and later. onCreate creates the low-importance notification
 * channel. onStartCommand puts up the saving notification on the main thread before the request is
 * queued. onHandleIntent then saves, broadcasts the result and drops the notification. onDestroy
 * can stop a save through the shared task.
 */
package com.miletia.usnavy.militarysounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under EXTRA_FILENAME to that file, in the
 * foreground, and replies SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.miletia.usnavy.militarysounds.AudioCacheSaver.broadcast.";
	private static final String CHANNEL_ID = "audio_cache";

	private volatile DownloadTask task;
	private boolean foreground;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}
	/**
	 * Started with startForegroundService, so it goes foreground for every start on API 26 and
	 * later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips the notification, and onHandleIntent returns at once for it.
		if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
			foreground = true;
			startForeground(R.id.audio_cache_save_notification, notification);
		}
		return super.onStartCommand(intent, flags, startId);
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
		AudioCacheMap map = AudioCacheService.findMap(filename);
		// ERROR remains the reply when no map is registered under the filename or when save
		// throws.
		String reply = "ERROR";
		if (map != null) {
			task = new CancelSignal();
			try {
				map.save(this, filename, task);
				// save returns normally when cancelled, so the task decides the reply. A cancelled
				// save leaves a partial file.
				reply = task.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
			task = null;
		}
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		// Leaves the foreground after every request that entered it, removing the notification.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
}
