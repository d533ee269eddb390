package com.miletia.usnavy.militarysounds;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	/**
	 * Fills the info dialog after closing dialog 3; a null trackInfo gives empty artist, album and
	 * genre instead of failing.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		AudioplayerActivity.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		if(trackInfo != null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoGenre = trackInfo.genre;
		}
		else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		// No comment is taken from the track info, so it is always cleared.
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		AudioplayerActivity.access$5100(audioplayer);
		// Set before dialog 2 is shown so the flag is already true when the dialog opens.
		audioplayer.trackInfoShown = true;
		AudioplayerActivity.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
