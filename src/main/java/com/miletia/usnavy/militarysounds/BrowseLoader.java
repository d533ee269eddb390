package com.miletia.usnavy.militarysounds;

import java.util.Collections;
import java.util.List;

/**
 * Lists the tracks of the playlist that AudioService keeps.
 */
public class BrowseLoader {
	/** onStatus: the result holds every item. */
	public static final int STATUS_COMPLETE = -1;
	/** onStatus: there are no items. */
	public static final int STATUS_NO_ITEMS = -3;

	public interface ResultCallback {
		void onResult(BrowseResult result);
		void onStatus(String parentId, int skipCount);
	}

	private final ResultCallback callback;

	public BrowseLoader(ResultCallback callback) {
		this.callback = callback;
	}
	public void load(String parentId) {
		Playlist playlist = AudioService.getPlaylist();
		// No playlist yet gives an empty list and STATUS_NO_ITEMS.
		List<AudioItem> items = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
		// The result comes before the status; parentId does not filter the tracks.
		callback.onResult(new BrowseResult(parentId, items));
		callback.onStatus(parentId, items.isEmpty() ? STATUS_NO_ITEMS : STATUS_COMPLETE);
	}
}
