/*
 * Runs an Android service, both bound and started, that holds one in-memory AudioCacheMap for the
 * current cache file name and drives separate downloader, loader, saver and updater services
 * through intents. Those services answer with local broadcasts, which four inner receivers
 * registered in onCreate turn into map status changes, updates to the single foreground
 * notification, and this service's own client broadcasts. Maps pass between services through the
 * static cacheMaps registry, keyed by cache file name, so a map is registered before its file name
 * is sent to a saver. The fields activeDownloads, pendingUrls, loadingFilename, savingFilename and
 * the change and save timestamps are shared by all receivers. When the last counted download ends,
 * they trigger saveIfChanged and the service leaves the foreground.
 */
package com.miletia.usnavy.militarysounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding hands out this same instance wrapped in a ServiceBinder, so bound clients and the
 * started-intent path in onStartCommand work on the same fields and the same currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    // Keeps the audio cache map of the current cache file, starts the downloader, loader,
    // saver and updater services for it and reports their results as local broadcasts.
    // Clients bind to it through the AudioCacheApi interface or send it actions.

    public static final String BROADCAST_ERROR = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.ERROR";
    /**
     * Carries the human-readable text in error broadcasts from broadcastErrorMessage;
     * broadcastError sends BROADCAST_ERROR without it.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.miletia.usnavy.militarysounds.extra.ERROR_MESSAGE";
    /**
     * Holds the item key in status-change and error broadcasts; broadcastError puts an empty
     * string here.
     */
    public static final String EXTRA_FILE = "com.miletia.usnavy.militarysounds.extra.FILE";

    /**
     * Actions of the broadcasts this service sends to its clients through LocalBroadcastManager,
     * each tagged with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_STATUS_CHANGE = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_DOWNLOADING = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_SAVED = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.LOADED";
    static final String BROADCAST_DELETED = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.DELETED";
    static final String BROADCAST_CANCELLED = "com.miletia.usnavy.militarysounds.AudioCache.broadcast.CANCELLED";

    /**
     * Carries the CacheItem.Status constant's name() string, not the enum value itself.
     */
    static final String EXTRA_STATUS = "com.miletia.usnavy.militarysounds.extra.STATUS";
    /**
     * The source URL, used both in downloader broadcasts read here and in the broadcasts this
     * service sends about downloads and deletions.
     */
    static final String EXTRA_FROM_URI = "com.miletia.usnavy.militarysounds.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.miletia.usnavy.militarysounds.extra.TO_PATH";

    /**
     * Actions accepted by onStartCommand; any action not listed there produces no work.
     */
    static final String ACTION_START = "com.miletia.usnavy.militarysounds.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.miletia.usnavy.militarysounds.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.miletia.usnavy.militarysounds.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD = "com.miletia.usnavy.militarysounds.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.miletia.usnavy.militarysounds.AudioCache.action.DELETE";
    static final String ACTION_SET_ITEM = "com.miletia.usnavy.militarysounds.AudioCache.action.SET_ITEM";

    /**
     * Used both on intents that start the loader and saver and on their reply broadcasts, where
     * the receivers match it against loadingFilename or savingFilename.
     */
    static final String EXTRA_FILENAME = "com.miletia.usnavy.militarysounds.extra.FILENAME";
    static final String EXTRA_ACCEPT_HEADER = "com.miletia.usnavy.militarysounds.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miletia.usnavy.militarysounds.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Tags each download with the cache file that was current when it started, so
     * FileDownloaderReceiver can tell whether the reply belongs to currentMap.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.miletia.usnavy.militarysounds.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.miletia.usnavy.militarysounds.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.miletia.usnavy.militarysounds.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.miletia.usnavy.militarysounds.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.miletia.usnavy.militarysounds.extra.OVERWRITE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.miletia.usnavy.militarysounds.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_KEY = "com.miletia.usnavy.militarysounds.extra.KEY";
    private static final String EXTRA_PATH = "com.miletia.usnavy.militarysounds.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.miletia.usnavy.militarysounds.extra.MERGE_AND_DELETE";
    /**
     * Read with getLongExtra and cast to int for the notification progress bar.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.miletia.usnavy.militarysounds.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.miletia.usnavy.militarysounds.extra.TOTAL_BYTES";

    /**
     * Actions FileDownloaderReceiver listens for; a local broadcast reaches it only when its
     * action equals one of these strings exactly.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.miletia.usnavy.militarysounds.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.miletia.usnavy.militarysounds.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.miletia.usnavy.militarysounds.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.miletia.usnavy.militarysounds.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.miletia.usnavy.militarysounds.FileDownloader.broadcast.ERROR";

    /**
     * Replies from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.miletia.usnavy.militarysounds.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.miletia.usnavy.militarysounds.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.miletia.usnavy.militarysounds.AudioCacheSaver.broadcast.ERROR";

    /**
     * Replies from AudioCacheLoader; each also carries EXTRA_MERGE_AND_DELETE, which picks the
     * receiver's branch.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.miletia.usnavy.militarysounds.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.miletia.usnavy.militarysounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.miletia.usnavy.militarysounds.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.miletia.usnavy.militarysounds.AudioCacheLoader.broadcast.ERROR";

    /**
     * Action sent to AudioCacheUpdater when a download finishes for a cache file other than the
     * current one; its replies follow.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.miletia.usnavy.militarysounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.miletia.usnavy.militarysounds.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.miletia.usnavy.militarysounds.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.miletia.usnavy.militarysounds.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Shared by the channel created on Android O and later and by the notification builder, so the
     * builder's notifications post to that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Audio cache maps currently in memory, by cache file name, so that the loader and
    // saver services can hand maps over to this service.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Register an audio cache map that is in memory, or unregister it when map is null.
    public static void registerMap(String filename, AudioCacheMap map)
    {
        // A null or empty name is ignored entirely, so neither put nor remove happens and the
        // registry never holds an empty key.
        if((filename != null) && (filename.length() > 0))
        {
            // The registry is created lazily on first registration and, being static, outlives any
            // one service instance.
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheMaps != null)
            {
                if(map != null)
                {
                    cacheMaps.put(filename, map);
                }
                else
                {
                    // Passing a null map is the only way to unregister an entry through this
                    // method.
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Every AudioCacheMap this service creates gets this same value as its first constructor
     * argument.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Records, in the private "AudioCacheService" preferences, a true flag under "notfound_" plus
     * the file name. For "main.cache" the key is "notfound_main.cache". apply() writes it in the
     * background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if((filename != null) && (filename.length() > 0))
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // The cache file that the current map belongs to.
    String currentFilename = "";
    /**
     * Name of the file a loader was last started for. loadCache refuses to start a second load of
     * the same name while it is set, and loader receivers clear it to "" on a matching reply.
     */
    private String loadingFilename;
    /**
     * Name of the file being saved. startSaver skips a save for the same name, and saver replies
     * are matched against it before being acted on.
     */
    private String savingFilename;
    /**
     * When non-empty, it names a file to load as soon as the current save ends, whether that save
     * succeeds, is cancelled or fails.
     */
    private String queuedFilename = "";
    /**
     * Time in milliseconds of the latest change to the map; compared with lastSaveTime in
     * isModifiedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in progress; it becomes lastSaveTime only when the saver confirms
     * success.
     */
    private long saveStartTime;

    // Number of downloads that keep the service in the foreground.
    private int activeDownloads;

    /**
     * Non-null only while registered; onCreate checks these for null so that no receiver is
     * registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs whose download is in flight. The field is set back to null once the set empties, so
     * every user checks for null first.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    /**
     * Built once and then mutated, so a value set for one notification carries into the next build
     * unless it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every map this service creates or adopts. It turns the map's deletions into
     * BROADCAST_DELETED, or into an error broadcast naming the path when a deletion fails.
     */
    private AudioCacheMap.DeleteListener mapEvictionListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success)
        {
            if(success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created at field initialisation, before onCreate runs; onCreate attaches the status listener
     * to it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapEvictionListener);

    // Optional extra listener that is told about every status change.
    private StatusListener externalStatusListener;

    /**
     * Each status change sets lastChangeTime first, so isModifiedSinceSave turns true before the
     * change is broadcast and passed to externalStatusListener.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(externalStatusListener != null)
            {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call counts one download. Because the same notification id is used every time, later
     * calls replace the notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification)
    {
        // Every started download is counted so the service leaves the foreground when the last one ends.
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return(true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wraps this instance on each bind, and each binder exposes the same service
        // object.
        return(new ServiceBinder<AudioCacheApi>(this));
    }

    /**
     * Handles the five downloader actions in turn. A broadcast is acted on when its cache file is
     * the current one, or else when currentMap already reports the URL as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download started while "a.cache" was current and then
            // switchToFile("b.cache") ran gives active false for its replies.
            boolean active = ((filename != null) && filename.equals(currentFilename));
            if(DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0) && (active || currentMap.isDownloaded(fromUri)))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marks the URL pending without touching activeDownloads, which only
                    // startForegroundNotification raises.
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if(DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0))
                {
                    if(active || currentMap.isDownloaded(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the status changes, so a listener reacting to
                        // DOWNLOADED already sees the flag set.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoplayIntent != null)
                            {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to play.
                                }
                            }
                        }

                        // Computed before the URL leaves pendingUrls, because isPending would
                        // return false once it is removed.
                        boolean wasPending = active || isPending(fromUri);
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if(wasPending)
                        {
                            // The counter is clamped at zero. When the last counted download ends,
                            // unsaved changes are written before the foreground notification is
                            // removed.
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the block above also ran, which happens when the reply
                    // is for another cache file but currentMap also reports the URL as downloaded.
                    if(!active)
                    {
                        // The download belongs to another cache file, so let the updater store it there.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if((filename != null) && (!filename.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty()))
                        {
                            // Copies every extra of the downloader broadcast, including the
                            // autoplay ones, and then sets the cache file, key and path under the
                            // updater's own extra names.
                            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            // On Android O and later a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if(DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0) && (active || currentMap.isDownloaded(fromUri)))
                {
                    // Both counts default to 0 when the downloader leaves them out.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Takes the part after the last separator as the notification text.
                    // "/x/cache/abc.mp3" gives "abc.mp3". Backslashes are tried only when no '/'
                    // is present, and a path with neither separator is shown whole.
                    String filenameOnly = "";
                    if(toPath != null)
                    {
                        int index = toPath.lastIndexOf('/');
                        if(index < 0)
                        {
                            index = toPath.lastIndexOf('\\');
                        }

                        if(index >= 0)
                        {
                            filenameOnly = toPath.substring(index + 1);
                        }
                        else
                        {
                            filenameOnly = toPath;
                        }
                    }

                    Notification notification = getDownloadNotification()
                            .setContentText(filenameOnly)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if(DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0) && (active || currentMap.isDownloaded(fromUri)))
                {
                    // The map records the cancellation even when the URL was not counted as
                    // pending.
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // As in the downloaded case, the check comes before removal, and only a
                    // counted download lowers activeDownloads.
                    if(active || isPending(fromUri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if(DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0) && (active || currentMap.isDownloaded(fromUri)))
                {
                    // The status is set before any broadcast, so status listeners hear of the
                    // error first.
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        // The downloader's error text is forwarded in EXTRA_ERROR_MESSAGE, with the
                        // URL in EXTRA_FILE. With no text, broadcastError sends an empty EXTRA_FILE.
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if(active || isPending(fromUri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies for any file other than savingFilename are ignored, so a stale saver cannot clear
     * the name of a newer save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(SAVER_BROADCAST_SAVED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.equals(savingFilename)))
                {
                    // lastSaveTime is set when the saver confirms, to the time the save started.
                    // Changes made during a save therefore still count as unsaved.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);
                    // Clearing the name lets startSaver start a new save of this same file.
                    savingFilename = "";

                    if((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the changes stay unsaved and the
            // next saveIfChanged retries.
            if(SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A failed save is handled like a cancelled one, except that a generic error broadcast
            // is sent.
            if(SAVER_BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastError();
                    savingFilename = "";

                    if((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Either merges a loaded map into the current one and deletes its file, or adopts the loaded
     * map for the current file, depending on EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(LOADER_BROADCAST_LOADED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if((filename != null) && (filename.length() > 0))
                {
                    if(mergeAndDelete)
                    {
                        // Merge the loaded map into the current one, then delete its file.
                        boolean merged = false;
                        // Merging is only done for a file other than the current one; a merge
                        // request for the current file is ignored.
                        if(!filename.equals(currentFilename))
                        {
                            // The loader is expected to have registered the loaded map under its
                            // file name; without that entry nothing is merged or deleted.
                            AudioCacheMap map = AudioCacheService.findMap(filename);
                            if(map != null)
                            {
                                map.deleteListener = mapEvictionListener;
                                map.statusListener = itemStatusListener;

                                if((map != currentMap) && (currentMap != null))
                                {
                                    // The entries of the old current map are merged into the
                                    // loaded map, and the loaded map then becomes current and
                                    // takes over the listeners.
                                    map.mergeFrom(currentMap);
                                }

                                currentMap = map;
                                // The merged map is registered under the current file name, while
                                // the entry for the loaded file name is removed further down.
                                AudioCacheService.registerMap(currentFilename, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place the file is deleted from.
                                File loadFile = getFileStreamPath(filename);
                                String path = loadFile.getAbsolutePath();
                                if(loadFile.exists())
                                {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                            // The result of removing the merged file is not used.
                                        }
                                    });
                                    deleter.execute(new String[]{path});
                                }

                                // Flags the merged file in preferences as not found, as the
                                // FILE_NOT_FOUND branch does for merge loads.
                                markNotFound(AudioCacheService.this, filename);

                                if(cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        if(merged)
                        {
                            // Marking the change makes isModifiedSinceSave true, so the merged map
                            // is written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    if(filename.equals(currentFilename))
                    {
                        // loadingFilename still holds this name here. If no map is registered and
                        // switchToFile calls loadCache, that call does nothing.
                        switchToFile(filename, true);

                        if(filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }

                        // Marks the adopted map as changed, so it is saved on the next
                        // saveIfChanged even when no item changes.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            if(LOADER_BROADCAST_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge load a missing file is only recorded in preferences; for a normal load
            // it is reported as an error when it is the file being loaded.
            if(LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if((filename != null) && (filename.equals(loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors from merge loads produce no broadcast, and loadingFilename is left as it is.
            if(LOADER_BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if((!mergeAndDelete) && (filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads written into another cache file's map. These
     * replies are matched on the URL key alone, not on a cache file name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(UPDATER_BROADCAST_SAVED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if((fromUri != null) && (fromUri.length() > 0))
                {
                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    boolean wasPending = false;

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to play.
                            }
                        }
                    }

                    // Only a URL still in pendingUrls lowers activeDownloads, so a reply for an
                    // uncounted URL cannot push the counter below the real number of downloads.
                    if(isPending(fromUri))
                    {
                        wasPending = true;

                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                    }

                    // Clients get BROADCAST_DOWNLOADED whether or not the URL was pending.
                    broadcastDownloaded(fromUri, toPath);
                    if(wasPending)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if(UPDATER_BROADCAST_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if((fromUri != null) && (fromUri.length() > 0))
                {
                    if(isPending(fromUri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if(UPDATER_BROADCAST_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if((fromUri != null) && (fromUri.length() > 0))
                {
                    if(isPending(fromUri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        // Set up the notification channel, the default map and the broadcast receivers.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O. The channel has low importance, is
        // hidden on the lock screen and shows no badge, light or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY map is replaced with a fresh map, so the status listener
        // below is never attached to EMPTY.
        if((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
        {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapEvictionListener);
        }
        currentMap.statusListener = itemStatusListener;

        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // An intent matches only if every category it carries is in the filter, so this lets
            // broadcasts tagged with CATEGORY_DEFAULT through.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registration resets the in-flight name, so a save left over from an earlier
                // instance is not matched.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Unhook all the stuff that got set up in onCreate().
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Make sure any changes to the cache are saved before the service goes down.
        saveIfChanged();

        if(currentMap != null)
        {
            // The map may stay in the static registry after this instance is gone, so its
            // listeners are detached to stop it calling back into the destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        // After this the API methods see null and return their default values instead of touching
        // a map.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts a save of the current map under currentFilename only when something changed since the
     * last confirmed save.
     */
    private void saveIfChanged()
    {
        if(isModifiedSinceSave())
        {
            startSaver(currentFilename, currentMap);
        }
    }

    private boolean isModifiedSinceSave()
    {
        // For example, with lastChangeTime 1000 and lastSaveTime 1500 this is false; a change at
        // 1700 makes it true.
        return(lastChangeTime > lastSaveTime);
    }

    /**
     * A save is skipped when the name is empty, the map is null or the same name is already being
     * saved. The saver finds the map through the registry, so it is registered before the service
     * starts.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        // The map is handed to the saver service through the registry of in-memory maps.
        if((filename != null) && (filename.length() > 0) && (cache != null))
        {
            if(!filename.equals(savingFilename))
            {
                Intent startIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.registerMap(filename, cache);
                startIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                // Recording the start time here is what lets a change made during the save still
                // count as unsaved after confirmation.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status newStatus)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its name() string, for example "DOWNLOADED".
        broadcastIntent.putExtra(EXTRA_STATUS, newStatus.name());
        broadcastIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both by the map's delete listener and by deleteItem's callback, so both report a
     * deletion in the same form.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is set to an empty string rather than left out.
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the current map under the given name, which ACTION_SAVE_CACHE may set to something
     * other than currentFilename.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, currentMap);
    }

    private NotificationCompat.Builder getDownloadNotification()
    {
        // Built once with the channel id, a fixed title, the system download icon and ongoing,
        // alert-once settings; callers then change only the text and progress.
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return(notificationBuilder);
    }

    public static AudioCacheMap findMap(String filename)
    {
        // Returns null for a null or empty name and before any map has been registered.
        if((filename != null) && (filename.length() > 0) && (cacheMaps != null))
        {
            return(cacheMaps.get(filename));
        }
        else
        {
            return(null);
        }
    }

    /**
     * Makes the map for filename current. A registered map is adopted; when overlapping is true,
     * the previous current map's entries are merged into it first. ACTION_START passes false, so
     * the previous map is dropped without a merge.
     */
    final void switchToFile(String filename, boolean overlapping)
    {
        AudioCacheMap existing = findMap(filename);
        if(existing == null)
        {
            // No map in memory for this file yet: start with an empty one and load the file.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapEvictionListener);
            currentMap.statusListener = itemStatusListener;
            // The empty map is registered and made current before the load starts, so the loader's
            // LOADED reply for this name finds currentFilename already equal to it.
            registerMap(filename, currentMap);
            loadCache(filename);
        }
        else
        {
            existing.deleteListener = mapEvictionListener;
            existing.statusListener = itemStatusListener;

            if((overlapping) && (currentMap != null) && (existing != currentMap))
            {
                existing.mergeFrom(currentMap);
            }

            currentMap = existing;
        }
        currentFilename = filename;
    }

    final void loadCache(String filename)
    {
        loadCache(filename, false);
    }

    /**
     * Starts AudioCacheLoader for the named file unless that same name is already loading. A load
     * of a queued file clears the queue entry so it is not loaded twice.
     */
    final void loadCache(String filename, boolean mergeAndDelete)
    {
        // The loader service reads the file in the background and reports back by broadcast.
        if((filename != null) && (filename.length() > 0)
            && (!filename.equals(loadingFilename)))
        {
            Intent startIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            startIntent.putExtra(EXTRA_FILENAME, filename);
            startIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
            loadingFilename = filename;
            // startService returns at once; the result arrives later through
            // AudioCacheLoaderReceiver.
            AudioCacheService.this.startService(startIntent);

            if(filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    final boolean isPending(String fromUrl)
    {
        return((pendingUrls != null) && (fromUrl != null) && (pendingUrls.contains(fromUrl)));
    }

    /**
     * ArraySet keeps each URL once, so marking an already pending URL changes nothing.
     */
    private void addPendingUrl(String url)
    {
        if(pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public boolean downloadItem(String key)
    {
        return(download(key, false, false, null));
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was started. Returns false when there is no map, the URL is empty or there is no
     * connection. With overwrite set, the cache check is skipped.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URL already in pendingUrls returns true here without counting a second foreground
        // download. A download that is started counts one in startForegroundNotification.
        boolean alreadyPending = isPending(fromUri);
        if(alreadyPending)
        {
            return(true);
        }

        if((currentMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if((!overwrite) && (currentMap.isCached(fromUri)))
            {
                String toPath = currentMap.getPath(fromUri);
                File file = new File(toPath);
                if(file.exists())
                {
                    // A cached item whose file still exists is set to READY and reported as
                    // already in cache, with no download or foreground notification.
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);

                    return(true);
                }
            }

            // Without a connection nothing is started or counted, and false is returned.
            if(NetworkUtils.isConnected())
            {
                String contentText = "";
                // Goes into the foreground and counts the download before the downloader starts,
                // so its replies always find the counter raised.
                startForegroundNotification(getDownloadNotification().setContentText(contentText).build());
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File parentDir = new File(currentMap.getDirectory());
                parentDir.mkdirs();
                // The item's path is switched to its temporary path, and that same path is sent to
                // the downloader as EXTRA_TO_PATH.
                String tempPath = currentMap.getTempPath(fromUri);
                currentMap.setPath(fromUri, tempPath);
                Intent startIntent = new Intent(this, FileDownloader.class);
                startIntent.putExtra(EXTRA_FROM_URI, fromUri);
                startIntent.putExtra(EXTRA_TO_PATH, currentMap.getPath(fromUri));
                startIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                startIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current cache file name lets FileDownloaderReceiver tell later whether the
                // reply is for the map that is current then.
                startIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if(autoplayIntent != null)
                {
                    startIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                startIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                startIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

                startService(startIntent);

                // The URL is marked pending only after the downloader has been started.
                addPendingUrl(fromUri);

                return(true);
            }
        }

        return(false);
    }


    /**
     * These setters pass straight to currentMap and do nothing once onDestroy has set it to null;
     * the map's status listener reports any status change.
     */
    public void setItemSize(String key, int size)
    {
        if(currentMap != null)
        {
            currentMap.setSize(key, size);
        }
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status)
    {
        if(currentMap != null)
        {
            currentMap.setSizeAndStatus(key, size, status);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status)
    {
        if(currentMap != null)
        {
            currentMap.setStatus(key, status);
        }
    }

    public void setItemFlag(String key, boolean flag)
    {
        if(currentMap != null)
        {
            currentMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true whenever the key is cached, even when the deletion is still running or the
     * stored path is empty. Only a missing map, an empty key or an uncached key give false.
     */
    public boolean deleteItem(final String key)
    {
        // The file is deleted in the background; the result is reported by broadcast.
        if((currentMap != null) && (key != null) && (key.length() > 0) && currentMap.isCached(key))
        {
            final String path = currentMap.getPath(key);
            if((path != null) && (path.length() > 0))
            {
                File file = new File(path);
                if(file.exists())
                {
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success)
                        {
                            if(success)
                            {
                                // On success the item stays in the map but loses its flag and goes
                                // back to READY before clients are told.
                                currentMap.setFlag(key, false);
                                currentMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(new String[]{path});
                }
                else
                {
                    // When the file is already gone, the item is reset straight away and no
                    // deletion broadcast is sent.
                    currentMap.setFlag(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            return(true);
        }

        return(false);
    }

    /**
     * These getters read currentMap and return "", false or CacheItem.empty() once it is null.
     */
    public String getCacheDirectory()
    {
        if(currentMap != null)
        {
            return(currentMap.getDirectory());
        }
        else
        {
            return("");
        }
    }

    public CacheItem getCacheItem(String key)
    {
        if(currentMap != null)
        {
            return(currentMap.getItem(key));
        }
        else
        {
            return(CacheItem.empty());
        }
    }

    public boolean isItemDownloaded(String key)
    {
        if(currentMap != null)
        {
            return(currentMap.isDownloaded(key));
        }
        else
        {
            return(false);
        }
    }

    public boolean isCached(String key)
    {
        if(currentMap != null)
        {
            return(currentMap.isCached(key));
        }
        else
        {
            return(false);
        }
    }

    public String getItemPath(String key)
    {
        if(currentMap != null)
        {
            return(currentMap.getPath(key));
        }
        else
        {
            return("");
        }
    }

    public String getItemFileName(String key)
    {
        if(currentMap != null)
        {
            return(currentMap.getFileName(key));
        }
        else
        {
            return("");
        }
    }

    /**
     * Dispatches started intents by action. Every branch works on the shared fields above, and
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(!action.equals(ACTION_START))
        {
            if(action.equals(ACTION_SAVE_CACHE))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing file name falls back to currentFilename; when both are
                // empty, startSaver does nothing.
                if(((filename == null) || (filename.length() == 0))
                    && ((currentFilename != null) && (currentFilename.length() > 0)))
                {
                    filename = currentFilename;
                }

                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

                // With EXTRA_ONLY_IF_CHANGED set, the save happens only when lastChangeTime is
                // later than lastSaveTime.
                if((!onlyIfChanged) || (isModifiedSinceSave()))
                {
                    saveCache(filename);
                }
            }
            else
            if(action.equals(ACTION_LOAD_CACHE))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(((filename == null) || (filename.length() == 0))
                        && ((currentFilename != null) && (currentFilename.length() > 0)))
                {
                    filename = currentFilename;
                }

                // The merge flag passes through to the loader, and its reply comes back to
                // AudioCacheLoaderReceiver's merge branch.
                loadCache(filename, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
            }
            else
            if(!action.equals(ACTION_SET_ITEM))
            {
                if(action.equals(ACTION_DOWNLOAD))
                {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    // The boolean result of download is not passed back to the sender of the
                    // intent.
                    download(fromUri, overwrite, autoplay, autoplayIntent);
                }
                else
                if(action.equals(ACTION_DELETE))
                {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    deleteItem(fromUri);
                }
            }
        }
        else
        {
            // Switches without merging, so items in the previous current map are not carried into
            // the map for the new file.
            switchToFile(intent.getStringExtra(EXTRA_FILENAME), false);
        }
        return(Service.START_NOT_STICKY);
    }
}
