package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class TrackDownloadListener implements Downloader.DownloadListener {
	
	private final Audio600820 owner;
	
	private final AudioItem item;
	
	TrackDownloadListener(final Audio600820 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onSuccess(final DownloadResult result) {
		owner.handleDownloadsSuccess(item, result);
	}

	@Override
	public final void onError(final String url, final int error) {
		// Only these two codes record the url in lastBadHtml; other errors are ignored.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = url;
		}
	}

}
