/*
 * Passes a finished download and its AudioItem to the owner's showTrackInfo; on an error, only
 * codes -3 and -1 keep the returned html in lastBadHtml, and other codes are ignored.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio602290FetchCallback
	implements Downloader.DownloadListener
{
	Audio602290FetchCallback(Audio602290 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult)
	{
		owner.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onDownloadError(String html, int code)
	{
		if (code == -3 || code == -1)
			owner.lastBadHtml = html;
	}

	final Audio602290 owner;
	final AudioItem item;
}
