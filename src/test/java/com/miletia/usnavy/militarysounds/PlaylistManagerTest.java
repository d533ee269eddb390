/*
 * Runs PlaylistManager's load, expand, save and cancel requests through AndroidHost, and checks
 * the last local broadcast as its action name plus status extra. It also checks the playlist that
 * PlaylistManager and AudioService then share. AndroidHost's constructor clears the current
 * playlist, so each test starts with none.
 */
package com.miletia.usnavy.militarysounds;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = PlaylistManager.getPrefix();
	private static final String EXTRA_STATUS = PlaylistManager.BROADCAST_EXTRA_STATUS;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * No bound services, since these tests only start the manager.
	 */
	private final AndroidHost host = new AndroidHost();
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR")) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/**
	 * All intents are started before one host run, so a CANCEL queued ahead of a LOAD is handled
	 * first.
	 */
	private void run(Intent... intents) {
		for (Intent intent : intents) {
			app.startService(intent);
		}
		host.run();
	}

	private Intent request(String action) {
		// Builds the request by hand for actions that have no factory method, and uses the same
		// file name as every other test.
		return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class)
				.putExtra("com.miletia.usnavy.militarysounds.PlaylistManager.extra.FILENAME", "playlist");
	}

	private Intent expand() {
		return PlaylistManager.createExpandIntent(app, "playlist",
				R.array.sound_files, R.array.sound_titles, R.array.sound_descriptions, R.array.sound_track_types, true);
	}

	private String last() {
		Intent intent = received.get(received.size() - 1);
		// For example, "PLAYLIST_NOT_LOADED NOT_FOUND"; a broadcast without a status extra gives
		// "... null".
		return intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " " + intent.getStringExtra(EXTRA_STATUS);
	}

	private void write(String text) throws IOException {
		try (FileOutputStream out = app.openFileOutput("playlist", Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void expandBuildsThePlaylistFromTheSoundListAndSavesIt() {
		// Expand needs a current playlist to start from; the next test shows the error without
		// one.
		PlaylistManager.setCurrentPlaylist(new Playlist.Expander("sounds", 0).build());
		run(expand());

		assertEquals("PLAYLIST_SAVED null", last());
		// The first broadcast is the expand and the last is the save that follows it.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertSame(playlist, AudioService.getPlaylist());
		assertEquals(3, playlist.tracks.size());
		AudioItem track = playlist.tracks.get(1);
		assertEquals(Arrays.asList("http://127.0.0.1:8765/ships_bell.wav", "Ship's bell", "A high tone", "signal"),
				Arrays.asList(track.path, track.title, track.description, track.trackType));

		// Reading the saved file back must restore the same id and tracks, and leave the status
		// FRESH.
		run(PlaylistManager.createLoadIntent(app, "playlist"));
		assertEquals("PLAYLIST_LOADED null", last());
		assertEquals("sounds", PlaylistManager.getCurrentPlaylist().id);
		assertEquals("Bosun's whistle", AudioService.getPlaylist().tracks.get(2).title);
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
	}

	@Test
	public void expandWithoutACurrentPlaylistIsAnError() {
		run(expand());
		assertEquals("ERROR ERROR_EXPANDING", last());
	}

	@Test
	public void theExpanderKeepsToItsTrackLimit() {
		// The limit of 2 stops the loop after a and b.
		String[] four = {"a", "b", "c", "d"};
		assertEquals(2, new Playlist.Expander("id", 2).addTracks(four, four, four, four).build().tracks.size());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		// With no current playlist, saving is expected to fail with ERROR_SAVING.
		run(request("SAVE"));
		assertEquals("ERROR ERROR_SAVING", last());

		PlaylistManager.setCurrentPlaylist(new Playlist.Expander("sounds", 0).build());
		run(request("SAVE"));
		assertEquals("PLAYLIST_SAVED null", last());
		assertTrue(app.getFileStreamPath("playlist").exists());
	}

	@Test
	public void loadWithoutAFileIsNotFound() {
		run(PlaylistManager.createLoadIntent(app, "playlist"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
		assertNull(AudioService.getPlaylist());
	}

	@Test
	public void loadOfAFileThatIsNoPlaylistLoadsNothing() throws IOException {
		write("not a playlist");
		run(PlaylistManager.createLoadIntent(app, "playlist"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
		assertFalse(PlaylistManager.isLoadingOrExpanding(app));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadOfAnOldPlaylistIsStaleWhenAMaxAgeIsGiven() throws IOException {
		// A timestamp of 1 is far older than the 60000 ms maximum age given below.
		write("{\"timestamp\":1,\"id\":\"sounds\",\"trackLimit\":0,\"maxTracks\":0,\"maxTrackSets\":0,\"dynamicTrackSets\":false,\"tracks\":[]}");
		run(request("LOAD").putExtra("com.miletia.usnavy.militarysounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());

		// A plain LOAD request is also expected to report STALE, while the request from
		// createLoadIntent loads the file.
		run(request("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());

		run(PlaylistManager.createLoadIntent(app, "playlist"));
		assertEquals("PLAYLIST_LOADED null", last());
	}

	@Test
	public void cancelStopsTheWorkThatFollows() {
		// The CANCEL is handled before the LOAD, so the load reports CANCELLED_LOADING.
		run(request("CANCEL"), request("LOAD"));
		assertEquals("ERROR CANCELLED_LOADING", last());

		PlaylistManager.setCurrentPlaylist(new Playlist.Expander("sounds", 0).build());
		received.clear();
		// The cancel still applies to the next request: the expand sends only one broadcast and
		// does not save.
		run(expand());
		assertEquals(1, received.size());
		assertEquals("ERROR CANCELLED_EXPANDING", last());
	}

	@Test
	public void theStatusCallsReadTheSavedStatus() {
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(app));
		List<String> answers = new ArrayList<>();
		for (PlaylistStatus status : Arrays.asList(PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.SAVED)) {
			// Writes the status straight into the manager's preferences, whose name is PREFIX
			// without its last character, under the "STATUS" key.
			app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
			answers.add(PlaylistManager.isExpanding(app) + " "
					+ PlaylistManager.isLoadingOrExpanding(app) + " "
					+ PlaylistManager.isSavingOrExpanding(app));
		}
		// Each answer lists isExpanding, isLoadingOrExpanding and isSavingOrExpanding: EXPANDING
		// counts for all three, LOADING only as loading, SAVING only as saving, and SAVED for
		// none.
		assertEquals(Arrays.asList("true true true", "false true false", "false false true", "false false false"), answers);
		assertFalse(PlaylistManager.isExpanding(app));
	}
}
