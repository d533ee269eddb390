package com.miletia.usnavy.militarysounds;

final class AudioplayerActivity$16 implements BrowseLoader.ResultCallback {
	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	@Override
	public final void onResult(BrowseResult result) {
		AudioplayerActivity.access$3300(audioplayer, item, result);
	}
	@Override
	public final void onStatus(String parentId, int skipCount) {
		if (skipCount == -3 || skipCount == -1) 
			audioplayer.lastParentId = parentId;
	}
}
