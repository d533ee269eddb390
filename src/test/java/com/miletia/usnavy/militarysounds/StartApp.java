package com.miletia.usnavy.militarysounds;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the player screen under Robolectric, with AndroidHost doing Android's part
 * for the services, and prints what the screen shows. Run by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// Nothing is asserted; the output is for reading.
		AudioplayerActivity activity = new AndroidHost(AudioCacheService.class).launch(AudioplayerActivity.class);
		System.out.println("== " + activity.getTitle());
		RecyclerView grid = activity.findViewById(R.id.grid);
		// Only the cells laid out on screen are printed.
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("[" + ((TextView) grid.getChildAt(i)).getText() + "]");
		}
	}
}
