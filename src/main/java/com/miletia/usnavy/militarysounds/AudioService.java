package com.miletia.usnavy.militarysounds;

/**
 * Keeps the playlist that the app plays and browses.
 */
public final class AudioService {
	/**
	 * Null until a playlist is set; volatile so readers on any thread see the latest one.
	 */
	private static volatile Playlist playlist;

	private AudioService() {
	}
	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}
	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}
	static Playlist getPlaylist() {
		return playlist;
	}
}
