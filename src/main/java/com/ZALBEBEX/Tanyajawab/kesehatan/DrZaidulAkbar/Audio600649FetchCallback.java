package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio600649FetchCallback implements Downloader.DownloadListener {
	final Audio600649 outer;
	final AudioItem audioItem;
	
	Audio600649FetchCallback(Audio600649 paramAudioDemo, AudioItem paramAudioItem) {
		outer = paramAudioDemo;
		audioItem = paramAudioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult paramDownloadResult) {
		outer.showTrackInfo(audioItem, paramDownloadResult);
	}

	@Override
	public final void onDownloadError(String paramString, int paramInt) {
		// Only status codes -3 and -1 store the string in lastTrackHtml. Every other code is
		// dropped.
		if ((paramInt == -3) || (paramInt == -1))
			outer.lastTrackHtml = paramString;
	}
}
