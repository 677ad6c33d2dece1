package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio604236FetchCallback implements Downloader.DownloadListener {

	Audio604236FetchCallback(Audio604236 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String html, int code) {
		// Only codes -3 and -1 (page missing or malformed) keep the url on the owner; others are ignored.
		if (code == -3 || code == -1)
		{
			owner.lastBad7Html = html;
		}
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// Runs once the download finishes, with the item captured when this listener was made.
		owner.showTrackInfo(item, result);
	}

	final AudioItem item;
	final Audio604236 owner;
}
