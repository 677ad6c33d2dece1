package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * Download listener for one item. It passes that item back with the result so the outer browse can
 * match the two.
 */
final class Audio604089FetchCallback implements Downloader.DownloadListener {
	final Audio604089 outer;
	final AudioItem item;


	Audio604089FetchCallback(Audio604089 audio, AudioItem audioItem) {

		outer = audio;
		item = audioItem;
	}

	/**
	 * Called when a download has succeeded.
	 *
	 * @param result information about the downloaded item.
	 */
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	/**
	 * Called when a download has failed.
	 *
	 * @param message the error message.
	 */
	@Override
	public final void onDownloadError(String message, int type) {
		// Only types -3 and -1 record the message in lastInfoSource. Every other type is ignored.
		switch (type) {
			case -3:
			case -1:
				outer.lastInfoSource = message;
			default:
				break;
		}
	}
}
