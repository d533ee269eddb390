package com.miletia.usnavy.militarysounds;

/**
 * One entry of the audio cache: where its file is, how big it is, its download status, and
 * whether its file is present (the flag).
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * An empty path means no file: eviction then deletes nothing.
	 */
	public String path = "";
	public int size;
	public Status status = Status.READY;
	public boolean flag;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
