package com.miletia.usnavy.militarysounds;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity audioplayer;
	
	AudioplayerActivity$19(AudioplayerActivity audioplayer) {
		this.audioplayer = audioplayer;
	}
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
