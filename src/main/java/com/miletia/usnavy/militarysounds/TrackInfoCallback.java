/*
 * Callback that receives the tags read for one track.
 */
package com.miletia.usnavy.militarysounds;

public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
