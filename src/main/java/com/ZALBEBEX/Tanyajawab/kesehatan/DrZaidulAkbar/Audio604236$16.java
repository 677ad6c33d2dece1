package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio604236$16 implements Downloader.DownloadListener {

	Audio604236$16(Audio604236 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the owner. Other codes are ignored.
		if (code == -3 || code == -1)
		{
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onComplete(DownloadResult result) {
		// Runs once the download finishes, with the item captured when this listener was made.
		owner.showTrackInfo(item, result);
	}

	final AudioItem item;
	final Audio604236 owner;
}
