package com.miletia.usnavy.militarysounds;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
	private DisplayUtils() {
	}
	/**
	 * A display wider than it is high fits more columns than the asked span count.
	 */
	public static boolean usesMultipleColumns(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A square display is not wider, so it gives false.
		return metrics.widthPixels > metrics.heightPixels;
	}
	/**
	 * The width that the asked span count is meant to fill: the display's width held upright.
	 */
	public static int getGridWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080 by 1920 display gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
