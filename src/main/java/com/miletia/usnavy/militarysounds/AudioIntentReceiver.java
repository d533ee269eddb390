/*
 * A broadcast receiver that handles nothing: onReceive returns at once for every intent it is
 * given.
 */
package com.miletia.usnavy.militarysounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	public AudioIntentReceiver() {
		super();
	}
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
