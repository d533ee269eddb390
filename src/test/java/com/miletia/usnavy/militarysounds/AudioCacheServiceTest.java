/*
 * Drives AudioCacheService through AndroidHost. Each action is sent with startService, and
 * host.run() delivers it and pumps the loopers until they are quiet. A local receiver collects the
 * service's broadcasts, which are compared as action names with the package prefix removed. Sounds
 * come from a SoundServer that each test opens and closes. Results are checked on the live service
 * and on files read back into a fresh AudioCacheMap, and the map, the updater and the saver are
 * also called directly.
 */
package com.miletia.usnavy.militarysounds;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PACKAGE = "com.miletia.usnavy.militarysounds.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Passing AudioCacheService as a bound service makes the host ignore the bindService records
	 * Robolectric lists among started services and hand the service's binder to those bindings.
	 */
	private final AndroidHost host = new AndroidHost(AudioCacheService.class);
	private final List<Intent> received = new ArrayList<>();
	private SoundServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		server = new SoundServer();
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
				"FileDownloader.broadcast.PROGRESS", "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.ERROR")) {
			filter.addAction(PACKAGE + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered through LocalBroadcastManager, so only broadcasts sent locally in this
		// process are collected.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Each call runs the host to quiet, so every broadcast caused by the request is already in
	 * received when it returns.
	 */
	private void send(String action, String extra, String value) {
		app.startService(new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value));
		host.run();
	}

	private void start(String filename) {
		send(AudioCacheService.ACTION_START, AudioCacheService.EXTRA_FILENAME, filename);
		// The instance the host created when handling ACTION_START; later calls go to this same
		// object.
		service = (AudioCacheService) host.service(AudioCacheService.class.getName());
		// Clears the broadcasts from starting so that each test sees only those caused by its own
		// steps.
		received.clear();
	}

	private String download(String name) {
		String url = server.url(name);
		send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
		return url;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// For example, PACKAGE + "AudioCache.broadcast.SAVED" becomes
			// "AudioCache.broadcast.SAVED".
			actions.add(intent.getAction().substring(PACKAGE.length()));
		}
		return actions;
	}

	/**
	 * Reads the file with a separate map, so the check covers what was written and not the
	 * service's memory.
	 */
	private static AudioCacheMap saved(String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		map.load(RuntimeEnvironment.getApplication(), filename, new CancelSignal());
		return map;
	}

	@Test
	public void downloadPutsTheTrackInTheCacheAndSavesItAfterTheLastDownload() throws IOException {
		start("cache");
		String url = download("foghorn.wav");

		List<String> actions = actions();
		// The broadcasts after the last progress report must be exactly downloading, downloaded
		// and saved, in that order, and that report's byte count must match the length of the
		// cached file.
		int progress = actions.lastIndexOf("FileDownloader.broadcast.PROGRESS");
		assertEquals(3244, received.get(progress).getLongExtra(PACKAGE + "extra.PROGRESS_BYTES", 0));
		assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.SAVED"), actions.subList(progress + 1, actions.size()));
		assertTrue(service.isItemDownloaded(url));
		assertEquals(3244, new File(service.getItemPath(url)).length());
		assertEquals("http___127.0.0.1_" + url.split("[:/]")[4] + "_foghorn.wav", service.getItemFileName(url));
		assertTrue(saved("cache").isCached(url));
	}

	@Test
	public void aTrackAlreadyInTheCacheIsNotDownloadedAndHoldsNoDownloadOpen() {
		start("cache");
		String url = download("foghorn.wav");
		received.clear();

		// A second request for a cached URL is expected to send only ALREADY_IN_CACHE and leave
		// the item READY.
		download("foghorn.wav");
		assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), actions());
		assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);

		received.clear();
		// A later download must still end in SAVED, which shows that the cached request left no
		// download counted as open.
		download("ships_bell.wav");
		assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
	}

	@Test
	public void anHttpErrorOrAPageEndsInAnErrorWithItsMessage() {
		start("cache");
		String missing = download("missing.wav");
		String page = download("index.html");

		// Indices 1 and 4 are the two ERROR broadcasts: the first for the 404 and the second for
		// the HTML page.
		assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
				"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED"), actions());
		assertEquals(missing, received.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(received.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("HTTP 404"));
		assertTrue(received.get(4).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
		assertFalse(service.isCached(missing));
	}

	@Test
	public void autoplaySendsTheCallersIntentOnceDownloaded() {
		start("cache");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// Called directly rather than through an intent, because the PendingIntent is passed as a
		// method argument.
		service.download(server.url("foghorn.wav"), false, true, autoplay);
		host.run();

		// The PendingIntent's broadcast is a global one, so it shows up among the application's
		// recorded broadcasts and not in received.
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void saveCacheOnlyIfChangedSkipsAnUnchangedCache() {
		start("cache");
		// Nothing has changed since start, so the test expects no broadcast and no file written.
		app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE)
				.putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
		host.run();
		assertEquals(Arrays.asList(), actions());
		assertFalse(app.getFileStreamPath("cache").exists());

		send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "copy");
		assertEquals(Arrays.asList("AudioCache.broadcast.SAVED"), actions());
		assertTrue(app.getFileStreamPath("copy").exists());
	}

	@Test
	public void aChangeMadeWhileTheSaverWritesIsSavedNextTime() throws Exception {
		start("cache");
		service.saveCache("cache");
		((AudioCacheSaver) host.service(AudioCacheSaver.class.getName())).onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		service.setItemStatus("late", CacheItem.Status.DOWNLOADED);
		host.run();
		// The change came too late for that write, so the file must not contain "late" yet.
		assertFalse(saved("cache").isDownloaded("late"));

		// An only-if-changed save must now count the late change and write it.
		app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE)
				.putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
		host.run();
		assertTrue(saved("cache").isDownloaded("late"));
	}

	@Test
	public void startLoadsTheSavedCacheAndLoadCacheMergesAndDeletesAnotherFile() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("a", "/sounds/a.wav");
		map.setAvailable("a", true);
		map.save(app, "cache", new CancelSignal());
		// The "old" file gets both "a" and "b", while "cache" has only "a".
		map.setPath("b", "/sounds/b.wav");
		map.save(app, "old", new CancelSignal());

		send(AudioCacheService.ACTION_START, AudioCacheService.EXTRA_FILENAME, "cache");
		service = (AudioCacheService) host.service(AudioCacheService.class.getName());
		assertEquals(Arrays.asList("AudioCache.broadcast.LOADED"), actions());
		assertTrue(service.isCached("a"));
		assertEquals("", service.getItemPath("b"));

		app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_LOAD_CACHE)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "old").putExtra(PACKAGE + "extra.MERGE_AND_DELETE", true));
		// The merge runs on a thread of its own, so the test polls until the deleted file is gone.
		host.runUntil(() -> !app.getFileStreamPath("old").exists());
		assertEquals("/sounds/b.wav", service.getItemPath("b"));
		assertTrue(service.isCached("a"));
		// The merged path must also be in the map the service keeps under "cache".
		assertEquals(map.getItem("b").path, AudioCacheService.findMap("cache").getPath("b"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		start("cache");
		String url = download("foghorn.wav");
		File file = new File(service.getItemPath(url));
		received.clear();

		send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
		// The delete finishes off the host's loopers, so the test waits for its broadcast.
		host.runUntil(() -> !received.isEmpty());
		assertEquals(Arrays.asList("AudioCache.broadcast.DELETED"), actions());
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// Deleting a URL that is no longer cached returns false.
		assertFalse(service.deleteItem(url));
	}

	@Test
	public void theBoundApiSetsAndQueriesItems() {
		start("cache");
		@SuppressWarnings("unchecked")
		AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		api.setItemSizeAndStatus("a", 10, CacheItem.Status.DOWNLOADED);
		api.setItemFlag("a", true);

		assertEquals(10, api.getCacheItem("a").size);
		assertTrue(api.isItemDownloaded("a"));
		assertTrue(api.isCached("a"));
		// A key that was never set is expected to read back as a READY item.
		assertEquals(CacheItem.Status.READY, api.getCacheItem("b").status);
		assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath(), api.getCacheDirectory());
	}

	@Test
	public void theMapEvictsTheLeastRecentlyUsedItemPastItsCapacity() throws IOException {
		List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each evicted key together with whether its file was
		// deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = File.createTempFile("track", ".wav");
			map.setPath("k" + i, files[i].getPath());
			// Reading k0 on every pass makes it the most recently used. When k2 arrives, the order
			// from least recent is k1, k0, k2, so k1 is the one evicted.
			map.isCached("k0");
		}

		assertEquals(Arrays.asList("k1 true"), deleted);
		assertFalse(files[1].exists());
		assertTrue(files[0].exists());
		assertEquals("", map.getPath("k1"));
	}

	@Test
	public void updaterMarksAKeyDownloadedInItsCacheFile() throws IOException {
		String updater = PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED";
		Intent request = new Intent(updater, null, app, AudioCacheUpdater.class)
				.putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "other").putExtra(PACKAGE + "extra.KEY", "a");
		// The first request carries a PATH and the second does not; the test expects SAVED for the
		// first and ERROR for the second.
		app.startForegroundService(new Intent(request).putExtra(PACKAGE + "extra.PATH", "/sounds/a.wav"));
		app.startForegroundService(request);
		host.run();

		assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED"), actions());
		AudioCacheMap map = saved("other");
		assertTrue(map.isDownloaded("a"));
		assertTrue(map.isCached("a"));
		assertEquals("/sounds/a.wav", map.getPath("a"));
	}

	/** Torn down, as after a CANCEL, while it opens the cache file to load or to save it. */
	public static class TornDownUpdater extends AudioCacheUpdater {
		/**
		 * Which step triggers the teardown: "load", "save", or null for neither.
		 */
		private String tearDownOn;

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			tearDownIf("load");
			return super.openFileInput(name);
		}
		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			tearDownIf("save");
			return super.openFileOutput(name, mode);
		}
		private void tearDownIf(String step) {
			if (step.equals(tearDownOn)) {
				// onDestroy runs in the middle of the step, just before the file opens, which
				// stands in for a CANCEL arriving while the updater works.
				onDestroy();
			}
		}
	}

	@Test
	public void anUpdaterTornDownWhileItLoadsOrSavesRepliesCancelled() throws IOException {
		// An empty cache file exists, so the load step finds a file to open.
		new AudioCacheMap().save(app, "other", new CancelSignal());
		for (String step : Arrays.asList("load", "save")) {
			TornDownUpdater updater = Robolectric.buildService(TornDownUpdater.class).create().get();
			updater.tearDownOn = step;
			// Called directly, not through the host, so the step runs on this thread and the
			// override can fire at the chosen moment.
			updater.onHandleIntent(new Intent(PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "other")
					.putExtra(PACKAGE + "extra.KEY", "a").putExtra(PACKAGE + "extra.PATH", "/sounds/a.wav"));
		}
		// The updater ran outside host.run(), so the main looper is idled here to deliver the
		// queued local broadcasts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.CANCELLED"), actions());
		assertFalse(saved("other").isDownloaded("a"));
	}
}
