/*
 * Marks one cached audio item as downloaded in a background service. A SET_DOWNLOADED request
 * loads the cache map from the named file, sets path, availability and DOWNLOADED status for the
 * key, and saves the map back. The outcome goes out as a local SAVED, CANCELLED or ERROR broadcast
 * carrying the request's extras. onStartCommand runs on the main thread and may go foreground and
 * cancel the current task; onHandleIntent runs queued requests one at a time on the worker thread.
 * onCreate makes the notification channel before any startForeground uses it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	/**
	 * The same id names the channel created in onCreate and the notification built in
	 * onStartCommand, so both must use this one value.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
	 * cancel it from the main thread.
	 */
	private volatile DownloadTask task;
	/**
	 * Set when startForeground is called and cleared when stopForeground runs, so onHandleIntent
	 * and onDestroy only stop a foreground state that was started.
	 */
	private boolean foreground;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miletia.usnavy.militarysounds.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A null request yields a broadcast with no extras; otherwise receivers get the request's
		// extras to tell which save it was.
		if(intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miletia.usnavy.militarysounds.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager notificationManager = ( NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26, the same level at which onStartCommand goes
		// foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}		
	}
	@Override
	public void onDestroy() {
		// Cancels a load or save still running when the service stops, for example after a CANCEL
		// calls stopSelf.
		if(task != null) {
			task.cancel();
			task = null;
		}
		if(foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// every exit of this block still leaves the foreground state below
		handle:
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.miletia.usnavy.militarysounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.miletia.usnavy.militarysounds.extra.AUDIO_CACHE_FILENAME");
				// Filename, key and path must each be non-null and non-empty; if any check fails,
				// control falls through to the error broadcast.
				if(audioCacheFilename != null && audioCacheFilename.length() > 0) {
					final String key = intent.getStringExtra("com.miletia.usnavy.militarysounds.extra.KEY");
					if(key != null && key.length() > 0) {
						final String inputPath = intent.getStringExtra("com.miletia.usnavy.militarysounds.extra.PATH");
						if(inputPath != null && inputPath.length() > 0) {
							AudioCacheMap cacheMap = new AudioCacheMap();
							// Kept in the field so a CANCEL arriving through onStartCommand on the
							// main thread can reach it; the worker reads its own reference, which
							// onDestroy's clearing of the field leaves in place.
							DownloadTask loadTask = task = new CancelSignal();
							try {
								cacheMap.load(this, audioCacheFilename, loadTask);
								if(loadTask.isCancelled()) {
									sendCancelledBroadcast(intent);
									task = null;
									break handle;
								}
								task = null;
							} catch (FileNotFoundException e) {
								// no cache file yet
							} catch (IOException e) {
								e.printStackTrace();
								sendErrorBroadcast(intent);
								task = null;
								break handle;
							}

							// Reached after a successful load or when no cache file exists yet; in
							// the latter case the map is updated as constructed and saved.
							cacheMap.setPath(key, inputPath);
							cacheMap.setAvailable(key, true);
							cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
							// A new signal for the save, so a cancel that hit the finished load
							// does not carry over.
							DownloadTask saveTask = task = new CancelSignal();
							try {
								cacheMap.save(this, audioCacheFilename, saveTask);
								if(saveTask.isCancelled()) {
									sendCancelledBroadcast(intent);
									break handle;
								}
								task = null;
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.miletia.usnavy.militarysounds.AudioCacheUpdater.broadcast.SAVED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtras(intent.getExtras());
								broadcastManager.sendBroadcast(broadcastIntent);
								// Skips the error broadcast below, which only missing extras or a
								// failed save reach.
								break handle;
							} catch (IOException e) {
								e.printStackTrace();
								// the cache file couldn't be written
							}
						}
					}
				}
				sendErrorBroadcast(intent);
			}
			else if ("com.miletia.usnavy.militarysounds.AudioCacheUpdater.action.CANCEL".equals(action)) {
			}
		}
		// Runs after every request, including CANCEL and unknown actions, so the saving
		// notification is removed once work ends.
		if(foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// On API 26 and up, every start, CANCEL included, goes foreground with the saving
			// notification before the action is read.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String name = getResources().getString(R.string.audio_notification_saving);
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(name)
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foreground = true;
				startForeground(AudioCacheUpdater.notificationId, notification);
			}

			final String action = intent.getAction();
			if (action != null) {
				// The worker may be mid-load or mid-save; cancelling the task makes its post-call
				// check send CANCELLED.
				if (action.equals("com.miletia.usnavy.militarysounds.AudioCacheUpdater.action.CANCEL")) {
					if(task != null)
						task.cancel();
					stopForeground(true);
					foreground = false;
					stopSelf();
				}
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread and returns its
		// restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
