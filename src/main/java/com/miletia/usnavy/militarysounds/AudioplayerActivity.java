/*
 * Shows the playlist's tracks and connects them to the audio cache. onCreate starts
 * AudioCacheService with the cache file name, binds to it for the AudioCacheApi and asks
 * PlaylistManager to load the saved playlist. The playlist receiver browses through BrowseLoader,
 * whose callback refills items and the adapter. A long press reads the track's tags on a worker
 * thread. One of three main-thread finishers then replaces the progress dialog with the info
 * dialog or a toast.
 */
package com.miletia.usnavy.militarysounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap downloads a track into the audio
 * cache; a long press shows its track info.
 */
public class AudioplayerActivity extends Activity {
	static final String PLAYLIST_FILENAME = "playlist.json";
	/**
	 * Passed to AudioCacheService as EXTRA_FILENAME, the extra that AudioCacheLoader and
	 * AudioCacheSaver use as the private file name and the map's registration key.
	 */
	static final String CACHE_FILENAME = "audio_cache";
	private static final String PLAYLIST_ID = "sounds";
	private static final int SPAN_COUNT = 2;
	/**
	 * Ids of the managed dialogs that showDialog hands to onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Set by PlaylistBrowseCallback once a browse reports every item or no items.
	 */
	String lastParentId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	/**
	 * Set true by both callbacks that show the info dialog.
	 */
	boolean trackInfoShown;
	/**
	 * Message for the info dialog, rebuilt by updateInfoText before each showing.
	 */
	private String infoText = "";
	/**
	 * The running tag reader, cleared by the callbacks on the main thread.
	 */
	private Thread trackInfoReader;
	/**
	 * Null until the service connects and after it disconnects. Each use checks it first.
	 */
	private AudioCacheApi audioCache;
	private final List<AudioItem> items = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Lets the tag reader thread run its results on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast is unchecked because the binder's type argument can't be checked at run
			// time.
			audioCache = ((ServiceBinder<AudioCacheApi>) binder).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	/**
	 * Browses a loaded or expanded playlist; without a saved playlist, expands a new one from the
	 * sound list and saves it.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no saved playlist, an empty one becomes current while PlaylistManager expands
			// the sound arrays. The EXPANDED broadcast that follows lands in the else branch.
			if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_ID, 0).build());
				startService(PlaylistManager.createExpandIntent(AudioplayerActivity.this, PLAYLIST_FILENAME,
						R.array.sound_files, R.array.sound_titles, R.array.sound_descriptions, R.array.sound_track_types, true));
			}
			else {
				String parentId = intent.getStringExtra(PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID);
				// The parent item carries only the id. BrowseLoader reads AudioService's playlist
				// and calls back within this call, so the grid updates before onReceive returns.
				new BrowseLoader(new PlaylistBrowseCallback(AudioplayerActivity.this, new AudioItem(parentId, "", "", ""))).load(parentId);
			}
		}
	};

	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
			// An error broadcast without a message shows nothing.
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audioplayer);
		RecyclerView grid = findViewById(R.id.grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
		grid.setAdapter(adapter);

		// Receivers are registered before any service starts, so the services' replies find them
		// in place.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter errorFilter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
		errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(errorReceiver, errorFilter);

		// Starting the service keeps it running apart from the binding. Binding then supplies the
		// AudioCacheApi.
		startService(new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ACTION_START)
				.putExtra(AudioCacheService.EXTRA_FILENAME, CACHE_FILENAME));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unbinding leaves the started cache service running.
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(errorReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id until removeDialog, so a dialog's message is fixed
		// when it is built. The callbacks remove the info dialog before each showDialog so it is
		// rebuilt with the current infoText.
		if (id == DIALOG_TRACK_INFO) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Reads a cached track's tags off the main thread and hands them to TrackInfoDialogCallback on
	 * it; a track that is not downloaded goes to UncachedTrackInfoDialog, and a read that fails to
	 * TrackInfoFailedToast.
	 */
	final void showTrackInfo(final AudioItem item) {
		// The progress dialog goes up first, and each of the three finishing paths removes it.
		showDialog(DIALOG_GETTING_TRACK_INFO);
		// isCached checks the item's flag. An uncached track, or an unbound cache, is posted
		// rather than run, so it finishes after this call returns.
		if (audioCache != null && audioCache.isCached(item.path)) {
			// Looks up the cached file's path on the main thread, before the worker starts.
			final String path = audioCache.getItemPath(item.path);
			final TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
			trackInfoReader = new Thread(() -> {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					// setDataSource and extractMetadata report failure with runtime exceptions,
					// and all of them lead to TrackInfoFailedToast.
					retriever.setDataSource(path);
					final TrackInfo trackInfo = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
							tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
					// Dialogs and the info fields are touched only on the main thread, so the
					// result is posted there.
					handler.post(() -> callback.onTrackInfo(trackInfo));
				} catch (RuntimeException e) {
					// Inside the lambda, this is the activity, not the thread.
					handler.post(new TrackInfoFailedToast(this));
				}
			});
			trackInfoReader.start();
		}
		else {
			handler.post(new UncachedTrackInfoDialog(this, item));
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes an empty string, so TrackInfo gets no null from here.
		return value != null ? value : "";
	}

	static void showBrowseResult(AudioplayerActivity activity, AudioItem parent, BrowseResult result) {
		// Replaces the whole list and refreshes the grid once. parent is not used.
		activity.items.clear();
		activity.items.addAll(result.items);
		activity.adapter.notifyDataSetChanged();
	}

	static void updateInfoText(AudioplayerActivity activity) {
		// The format arguments go in this order: title, artist, album, genre, comment, path.
		activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle, activity.infoArtist,
				activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
	}

	static void clearTrackInfoReader(AudioplayerActivity activity) {
		activity.trackInfoReader = null;
	}

	static void removeTrackInfoDialog(AudioplayerActivity activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder((TextView) getLayoutInflater().inflate(R.layout.grid_item, parent, false));
		}
		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = items.get(position);
			holder.title.setText(item.title);
			// Holders are reused for other positions, so the listeners are set on every bind with
			// this position's item.
			holder.title.setOnClickListener(view -> {
				// Taps before the service connects are ignored.
				if (audioCache != null) {
					audioCache.downloadItem(item.path);
				}
			});
			holder.title.setOnLongClickListener(view -> {
				showTrackInfo(item);
				// Returning true consumes the long press, so no click follows it.
				return true;
			});
		}
		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;

		TrackHolder(TextView title) {
			super(title);
			this.title = title;
		}
	}

	static final class PlaylistBrowseCallback implements BrowseLoader.ResultCallback {
		final AudioplayerActivity audioplayer;
		final AudioItem item;

		PlaylistBrowseCallback(AudioplayerActivity audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}
		@Override
		public final void onResult(BrowseResult result) {
			AudioplayerActivity.showBrowseResult(audioplayer, item, result);
		}
		@Override
		public final void onStatus(String parentId, int skipCount) {
			// Only the two final codes record the parent.
			if (skipCount == BrowseLoader.STATUS_NO_ITEMS || skipCount == BrowseLoader.STATUS_COMPLETE)
				audioplayer.lastParentId = parentId;
		}
	}

	static final class TrackInfoDialogCallback implements TrackInfoCallback {
		final AudioplayerActivity audioplayer;
		final AudioItem item;

		TrackInfoDialogCallback(AudioplayerActivity audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}
		/**
		 * Fills the info dialog after closing the getting-track-info dialog; a null trackInfo gives
		 * empty artist, album and genre instead of failing.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Closing the progress dialog and clearing the reader come first on this path too.
			audioplayer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			AudioplayerActivity.clearTrackInfoReader(audioplayer);
			audioplayer.infoTitle = item.title;
			if(trackInfo != null) {
				audioplayer.infoArtist = trackInfo.artist;
				audioplayer.infoAlbum = trackInfo.album;
				audioplayer.infoGenre = trackInfo.genre;
			}
			else {
				audioplayer.infoArtist = "";
				audioplayer.infoAlbum = "";
				audioplayer.infoGenre = "";
			}
			audioplayer.infoComment = "";
			// Shows the item's path, the cache key, not the cached file's path.
			audioplayer.infoPath = item.path;
			AudioplayerActivity.updateInfoText(audioplayer);
			// Set before the track info dialog is shown so the flag is already true when the dialog opens.
			audioplayer.trackInfoShown = true;
			// Removing the old dialog makes onCreateDialog build a new one with the updated
			// infoText.
			AudioplayerActivity.removeTrackInfoDialog(audioplayer);
			audioplayer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Fills the info dialog with the title and path only, leaving the tag fields empty.
	 */
	static final class UncachedTrackInfoDialog implements Runnable {
		final AudioplayerActivity audioplayer;
		final AudioItem item;

		UncachedTrackInfoDialog(AudioplayerActivity audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}
		@Override
		public final void run() {
			audioplayer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			AudioplayerActivity.clearTrackInfoReader(audioplayer);
			AudioplayerActivity.removeTrackInfoDialog(audioplayer);
			audioplayer.infoTitle = item.title;
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
			audioplayer.infoComment = "";
			audioplayer.infoPath = item.path;
			AudioplayerActivity.updateInfoText(audioplayer);
			audioplayer.trackInfoShown = true;
			audioplayer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the progress dialog and shows a toast instead of any info dialog.
	 */
	static final class TrackInfoFailedToast implements Runnable {
		final AudioplayerActivity audioplayer;

		TrackInfoFailedToast(AudioplayerActivity audioplayer) {
			this.audioplayer = audioplayer;
		}
		@Override
		public final void run() {
			audioplayer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
