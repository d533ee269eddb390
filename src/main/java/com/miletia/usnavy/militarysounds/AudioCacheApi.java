/*
 * Declares what a bound client can ask of the audio cache: start a download by cache key, or by
 * URI with overwrite and autoplay options; set an item's size, status or flag; delete an item; and
 * read the item, its path, its file name and the cache folder.
 */
package com.miletia.usnavy.militarysounds;

import android.app.PendingIntent;

/**
 * What clients that bind to {@link AudioCacheService} may call on it.
 */
public interface AudioCacheApi {
	boolean downloadItem(String key);
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void setItemSize(String key, int size);
	void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
	void setItemStatus(String key, CacheItem.Status status);
	void setItemFlag(String key, boolean flag);
	boolean deleteItem(String key);
	String getCacheDirectory();
	CacheItem getCacheItem(String key);
	boolean isItemDownloaded(String key);
	boolean isCached(String key);
	String getItemPath(String key);
	String getItemFileName(String key);
}
