package com.miletia.usnavy.militarysounds;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		AudioplayerActivity.access$5300(audioplayer);
		AudioplayerActivity.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		AudioplayerActivity.access$5100(audioplayer);
		audioplayer.trackInfoShown = true;
		audioplayer.showDialog(2);
	}
}
