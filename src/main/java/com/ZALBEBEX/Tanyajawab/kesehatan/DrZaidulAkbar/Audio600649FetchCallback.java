/*
 * Forwards the outcome of a download for one audio item to its Audio600649. A finished result goes
 * to showTrackInfo, and on error code -3 or -1 the failing URL is stored in lastTrackHtml.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio600649FetchCallback implements Downloader.DownloadListener {
	final Audio600649 outer;
	final AudioItem audioItem;
	
	Audio600649FetchCallback(Audio600649 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onDownloadError(String url, int code) {
		if ((code == -3) || (code == -1))
			outer.lastTrackHtml = url;
	}
}
