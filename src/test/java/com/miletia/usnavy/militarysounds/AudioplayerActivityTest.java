/*
 * Launches AudioplayerActivity through AndroidHost with AudioCacheService bound, then checks the
 * titles in its grid. Tracks come either from the built-in sound list or from a saved playlist
 * whose URLs point at a SoundServer. Taps download tracks through the cache service, long presses
 * show a tag dialog or a toast, and the grid's column count follows the orientation.
 */
package com.miletia.usnavy.militarysounds;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Binding AudioCacheService lets the activity reach the service, while its started commands
	 * still run through the host.
	 */
	private final AndroidHost host = new AndroidHost(AudioCacheService.class);
	private SoundServer server;
	private AudioplayerActivity activity;

	@After
	public void tearDown() {
		if (server != null) {
			server.close();
		}
	}

	private RecyclerView grid() {
		return activity.findViewById(R.id.grid);
	}

	/**
	 * Reads only the children that are laid out, and treats each one as a TextView.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid().getChildCount(); i++) {
			titles.add(((TextView) grid().getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/** Launches with a saved playlist of the test server's sounds. */
	private String launchWithSavedPlaylist(String... names) throws IOException {
		server = new SoundServer();
		String[] urls = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			urls[i] = server.url(names[i]);
		}
		// A trackLimit of 0 keeps every URL; each file name also serves as the title, description
		// and track type, which is why the titles read back are the file names.
		Playlist playlist = new Playlist.Expander("saved", 0).addTracks(urls, names, names, names).build();
		// Written before launch, so the activity finds this file in place of the built-in list.
		new Playlist.Store(playlist).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
		activity = host.launch(AudioplayerActivity.class);
		return urls[0];
	}

	private String infoAfterLongPress() throws InterruptedException {
		grid().getChildAt(0).performLongClick();
		// Polls for up to five seconds until the activity sets trackInfoShown, then reads the
		// message of the newest dialog.
		host.runUntil(() -> activity.trackInfoShown);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String downloadFirstTrack(String url) {
		grid().getChildAt(0).performClick();
		host.run();
		// The cache path of the tapped track, taken from the same service instance the activity
		// used.
		return ((AudioCacheService) host.service(AudioCacheService.class.getName())).getItemPath(url);
	}

	@Test
	public void theFirstRunListsTheSoundListAndSavesItsPlaylist() {
		activity = host.launch(AudioplayerActivity.class);

		assertEquals(Arrays.asList("Foghorn", "Ship's bell", "Bosun's whistle"), titles());
		// Without a saved playlist, the list shown is the one under "sounds", and the test expects
		// it to be written to the playlist file.
		assertEquals("sounds", activity.lastParentId);
		assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
	}

	@Test
	public void aSavedPlaylistIsListed() throws IOException {
		launchWithSavedPlaylist("foghorn.wav", "ships_bell.wav");
		assertEquals(Arrays.asList("foghorn.wav", "ships_bell.wav"), titles());
		assertEquals("saved", activity.lastParentId);
	}

	@Test
	public void aTapDownloadsTheTrackAndACacheErrorIsShown() throws IOException {
		String url = launchWithSavedPlaylist("foghorn.wav", "missing.wav");
		assertEquals(3244, new File(downloadFirstTrack(url)).length());

		grid().getChildAt(1).performClick();
		host.run();
		// A failed download is expected to surface as a toast naming the file and the HTTP status.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.wav: HTTP 404"));
	}

	@Test
	public void aLongPressOnADownloadedTrackShowsItsTags() throws Exception {
		String url = launchWithSavedPlaylist("foghorn.wav");
		String path = downloadFirstTrack(url);
		// The shadow returns tags only for this exact path, so the track has to be downloaded
		// first; album and comment stay empty.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "US Navy");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Signal");

		// The Path line shows the track's URL, not the local file path.
		assertEquals("Title: foghorn.wav\nArtist: US Navy\nAlbum: \nGenre: Signal\nComment: \nPath: " + url, infoAfterLongPress());
	}

	@Test
	public void aLongPressOnATrackNotDownloadedShowsItsTitleAndPath() throws Exception {
		String url = launchWithSavedPlaylist("foghorn.wav");
		assertEquals("Title: foghorn.wav\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + url, infoAfterLongPress());
	}

	@Test
	public void aFailedReadShowsThatTheInfoIsMissing() throws Exception {
		String url = launchWithSavedPlaylist("foghorn.wav");
		// Makes reading tags from the downloaded file throw, so the test expects a toast in place
		// of the dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(downloadFirstTrack(url)), new IllegalArgumentException());

		grid().getChildAt(0).performLongClick();
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGridHasMoreColumnsWhenItIsWide() {
		activity = host.launch(AudioplayerActivity.class);
		assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());

		// Landscape qualifiers and a fresh launch; the grid is expected to use three columns
		// instead of two.
		RuntimeEnvironment.setQualifiers("+land");
		activity = host.launch(AudioplayerActivity.class);
		assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());

		RecyclerView grid = grid();
		ViewGroup parent = (ViewGroup) grid.getParent();
		// Detaching and reattaching the grid must keep the three columns it already has.
		parent.removeView(grid);
		parent.addView(grid);
		host.run();
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}
}
