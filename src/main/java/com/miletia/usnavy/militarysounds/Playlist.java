/*
 * Holds a fixed list of tracks together with the settings saved beside them, and moves that list
 * to and from a JSON file. Playlist is immutable once built. Store reads or writes the file and
 * keeps a volatile state that another thread can set to CANCELLED; that state is checked between
 * tracks. Expander collects tracks from parallel arrays, stops at trackLimit, and builds a
 * Playlist from a copy of what it holds. The constructor that takes a Store copies the store's
 * playlist, so that store must already hold one.
 */
package com.miletia.usnavy.militarysounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. The settings besides the tracks are carried along and saved.
 */
public class Playlist {
	public final String id;
	public final String name;
	public final int trackLimit;
	public final int maxTracks;
	public final int maxTrackSets;
	public final boolean dynamicTrackSets;
	/**
	 * Read-only view over the list given to the private constructor; callers cannot add to or
	 * remove from it.
	 */
	public final List<AudioItem> tracks;

	private Playlist(String id, String name, int trackLimit, int maxTracks, int maxTrackSets, boolean dynamicTrackSets, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.trackLimit = trackLimit;
		this.maxTracks = maxTracks;
		this.maxTrackSets = maxTrackSets;
		this.dynamicTrackSets = dynamicTrackSets;
		// Only wraps the list without copying it, so each caller passes a list that nothing else
		// changes later: Expander passes a fresh copy, and load passes a list it created itself.
		this.tracks = Collections.unmodifiableList(tracks);
	}
	/**
	 * The playlist that a store has loaded; the context and flags are not needed for it.
	 */
	public Playlist(Store store, Context context, byte flags) {
		// Needs a store whose playlist is set, either by a load that got past parsing or by the
		// Store(Playlist) constructor; otherwise store.playlist is null here.
		this(store.playlist.id, store.playlist.name, store.playlist.trackLimit, store.playlist.maxTracks,
				store.playlist.maxTrackSets, store.playlist.dynamicTrackSets, store.playlist.tracks);
	}

	/**
	 * Loads a playlist from, or saves one to, a JSON file in the app's files folder. Setting
	 * state to CANCELLED from another thread stops it.
	 */
	public static class Store {
		/**
		 * STARTED holds until load or save begins; only load sets FAILED.
		 */
		public enum State { STARTED, IN_PROGRESS, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile because another thread may write CANCELLED while load or save runs, and the
		 * loops must see that write.
		 */
		public volatile State state = State.STARTED;
		/**
		 * Set by load from the file's "timestamp" and by save to System.currentTimeMillis() at the
		 * time of writing.
		 */
		public long timestamp;
		private Playlist playlist;

		public Store() {
		}
		public Store(Playlist playlist) {
			this.playlist = playlist;
		}
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
		/**
		 * Leaves a CANCELLED state as it is, so a cancel that arrives at the very end is still
		 * reported.
		 */
		private void finish() {
			if (!isCancelled()) {
				state = State.FINISHED;
			}
		}
		/**
		 * Throws FileNotFoundException where there is no file; a file that is not a playlist sets
		 * FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.IN_PROGRESS;
			StringBuilder text = new StringBuilder();
			// readLine drops line endings, so each line gets a '\n' back; an IOException from
			// opening or reading is passed to the caller before any parsing starts.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				JSONArray array = json.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					// Checked before each track; returning here leaves playlist and timestamp as
					// they were and state at CANCELLED.
					if (isCancelled()) {
						return;
					}
					JSONObject track = array.getJSONObject(i);
					tracks.add(new AudioItem(track.getString("path"), track.getString("title"), track.getString("description"), track.getString("trackType")));
				}
				timestamp = json.getLong("timestamp");
				// "name" may be missing, through optString; every other key is required, and if
				// one is absent a JSONException sends the load to FAILED.
				playlist = new Playlist(json.getString("id"), json.optString("name"), json.getInt("trackLimit"), json.getInt("maxTracks"),
						json.getInt("maxTrackSets"), json.getBoolean("dynamicTrackSets"), tracks);
				finish();
			} catch (JSONException e) {
				state = State.FAILED;
			}
		}
		public void save(Context context, String filename) throws IOException {
			state = State.IN_PROGRESS;
			try {
				JSONArray array = new JSONArray();
				// Needs a playlist, either from the Store(Playlist) constructor or from an earlier
				// load.
				for (AudioItem track : playlist.tracks) {
					if (isCancelled()) {
						return;
					}
					array.put(new JSONObject().put("path", track.path).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("trackLimit", playlist.trackLimit).put("maxTracks", playlist.maxTracks).put("maxTrackSets", playlist.maxTrackSets)
						.put("dynamicTrackSets", playlist.dynamicTrackSets).put("tracks", array);
				// MODE_PRIVATE replaces any existing file of that name; the file is opened only
				// after the whole JSON object is built, so a cancel during the track loop writes
				// nothing.
				try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
					writer.write(json.toString());
				}
				finish();
			} catch (JSONException e) {
				// A JSON error reaches the caller as an IOException, the same type as a write
				// failure; state stays IN_PROGRESS.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from lists of tracks, up to trackLimit tracks where that is above 0.
	 */
	public static class Expander {
		public enum State { STARTED, IN_PROGRESS, FINISHED, CANCELLED }

		public volatile State state = State.STARTED;
		public String name;
		public int maxTracks;
		public int maxTrackSets;
		public boolean dynamicTrackSets;
		private final String id;
		private final int trackLimit;
		/**
		 * Tracks gathered over all addTracks calls; build copies them out.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();

		/**
		 * A trackLimit of 0 or below means there is no limit.
		 */
		public Expander(String id, int trackLimit) {
			this.id = id;
			this.trackLimit = trackLimit;
		}
		public void cancel() {
			state = State.CANCELLED;
		}
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
		/**
		 * Takes one track for each entry of files, with the title, description and track type at
		 * the same index.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Does not turn a CANCELLED state back into IN_PROGRESS, so a cancel made before this
			// call still stops the loop below.
			if (!isCancelled()) {
				state = State.IN_PROGRESS;
			}
			// With trackLimit 2 and four files a, b, c, d, the loop adds a (size 1) and b (size
			// 2), then stops on 2 < 2. The other three arrays must be at least as long as files.
			for (int i = 0; i < files.length && !isCancelled() && (trackLimit <= 0 || tracks.size() < trackLimit); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}
		public Playlist build() {
			if (!isCancelled()) {
				state = State.FINISHED;
			}
			// The copy keeps the built playlist fixed if addTracks runs again; after a cancel this
			// still returns the tracks gathered so far.
			return new Playlist(id, name, trackLimit, maxTracks, maxTrackSets, dynamicTrackSets, new ArrayList<>(tracks));
		}
	}
}
