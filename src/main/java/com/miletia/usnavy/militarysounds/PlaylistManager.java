/*
 * Background service that loads, expands and saves the playlist one request at a time on the
 * IntentService worker thread, while cancel requests are acted on at once in onStartCommand. Every
 * status change is kept in a field and also committed to shared preferences, so the static
 * getStatus helpers can answer without a service instance. Results go out as local broadcasts. The
 * active playlist lives in a static field: a load or setCurrentPlaylist must set it before EXPAND
 * or SAVE can use it. AudioService is told of a loaded or expanded playlist before the matching
 * broadcast is sent.
 */
package com.miletia.usnavy.militarysounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Built from getPrefix, so onHandleIntent and onStartCommand match the intents made by the
     * factory methods below.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * EXTRA_FILENAME holds the same string as BROADCAST_EXTRA_FILENAME.
     */
    private static final String EXTRA_FILENAME = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this app process get it.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Broadcast action parameters.
     */
    public static final String BROADCAST_EXTRA_FILENAME = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, taken from the status field at send time.
     */
    public static final String BROADCAST_EXTRA_STATUS = "com.miletia.usnavy.militarysounds.PlaylistManager.extra.STATUS";

    /**
     * Key within the preferences file whose name is getPrefix without its trailing dot.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every service instance and caller. It is replaced only by a successful uncancelled
     * load, a successful expansion, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.Store playlistStore;
    private volatile Playlist.Expander playlistExpander;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never reset, so all later work in this instance reports as
     * cancelled.
     */
    private volatile boolean cancelled;

    /** @noinspection WeakerAccess*/
    public static String getPrefix() {
        // Serves both as the prefix of action names and, without the final dot, as the preferences
        // file name.
        return "com.miletia.usnavy.militarysounds.Audioplayer_1586165523_8b856cf3dc.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands the current playlist from the given string-array resources, and saves it to
     * filename afterwards when saveAfterExpanding is set.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        // The handler also requires a nonempty filename before saving.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    /* @noinspection ConstantConditions*/
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The store is published to the field before load starts, so a cancel can mark it. A
        // cancelled load returns null and leaves the status at LOADING. Any other outcome sets
        // FRESH, STALE, NOT_FOUND or ERROR_LOADING.
        Playlist result = null;
        this.playlistStore = new Playlist.Store();
        if (this.playlistStore != null) {
            try
            {
                // The time is taken before loading, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled()) {
                    boolean isFailed = this.playlistStore.state == Playlist.Store.State.FAILED;
                    if (!isFailed) {
                        long age = now - this.playlistStore.timestamp;
                        // Example: with maxAge 86,400,000 and a timestamp two days old, age is
                        // 172,800,000 and the result is STALE. A timestamp in the future also
                        // gives a negative age and is stale unless maxAge is 0 or less.
                        if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                            result = new Playlist(this.playlistStore, this, (byte) 0);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.playlistLoaded(result);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);

                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN until some status has been stored. Enum valueOf throws on a stored name that
     * is no longer a PlaylistStatus constant, so renaming constants affects saved values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String prefsName = getPrefix().substring(0, getPrefix().length() - 1);
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets callers provide the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @SuppressWarnings("WeakerAccess")
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this store uncancelled, so a save under
            // way is not marked cancelled.
            this.playlistStore = new Playlist.Store(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both the field and the preferences are updated. Broadcasts read the field, so this must run
     * before any broadcastError call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /** @noinspection WeakerAccess*/
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        String prefsName = getPrefix().substring(0, getPrefix().length() - 1);
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus callers see the new status as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    /** @noinspection WeakerAccess*/
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known; receivers must allow either to be
        // absent.
        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, which a successful load replaces with FRESH. So they report
     * true only while work is still under way.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here before any intent is handled. Every broadcast helper depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending load is marked cancelled, but a save is left alone. An expansion that was
        // started or is in progress is cancelled too.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)) {
            if ((this.playlistStore.state == Playlist.Store.State.STARTED) || (this.playlistStore.state == Playlist.Store.State.IN_PROGRESS)) {
                this.playlistStore.state = Playlist.Store.State.CANCELLED;
            }
        }
        if ((this.playlistExpander != null) &&
            ((this.playlistExpander.state == Playlist.Expander.State.STARTED) || (this.playlistExpander.state == Playlist.Expander.State.IN_PROGRESS))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000·60·60·24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three signs of a cancel turns the result into CANCELLED_LOADING,
                    // overriding the status loadPlaylist set.
                    if (!this.cancelled &&
                        ((this.playlistStore == null) || !this.playlistStore.isCancelled()) &&
                        ((this.playlistExpander == null) || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a load that succeeded and
                            // was not cancelled.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // mid-expansion.
                Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    String filename;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A missing (null) filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is seeded with the current playlist's id, track limit
                            // and settings, so the built playlist keeps them while gaining the
                            // tracks from the four resource arrays.
                            this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.trackLimit);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.name = currentPlaylist.name;
                                this.playlistExpander.maxTracks = currentPlaylist.maxTracks;
                                this.playlistExpander.maxTrackSets = currentPlaylist.maxTrackSets;
                                this.playlistExpander.dynamicTrackSets = currentPlaylist.dynamicTrackSets;

                                playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel takes precedence over any playlist the expander managed to build.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after AudioService is told and before receivers hear of the
                        // expansion.
                        PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);

                        // Runs after the expanded broadcast, so receivers see EXPANDED first, then
                        // SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    // A cancel seen before the expander existed has been reported above.
                    else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // There is nothing to expand without a current playlist, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist. A null one ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // running load or expansion without waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.Store.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any store or expander still
                // marked as running.
                stopSelf();
            }
        }
        // The superclass still queues the intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
