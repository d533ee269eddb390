package com.miletia.usnavy.militarysounds;

/**
 * A track, or a folder of tracks when browsing: its path (a track's file, the key of its cache
 * item), title, description and track type.
 */
public class AudioItem {
	/**
	 * For a folder this is the parent id; AudioplayerActivity builds such items with empty title,
	 * description and type.
	 */
	public final String path;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String path, String title, String description, String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
