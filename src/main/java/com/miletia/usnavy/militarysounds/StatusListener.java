/*
 * Callback that receives a cache item's new status under its key.
 */
package com.miletia.usnavy.militarysounds;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
