/*
 * Passes a finished download for an AudioItem to Audio600641.showTrackInfo. On error, it stores
 * the resource URL in lastTrackHtml only when the status is -3 or -1 and ignores every other
 * status.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Audio600641 audio;
	final AudioItem item;
	TrackDownloadListener(Audio600641 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onDownloadError(String resourceUrl, int status)
	{
		if ((status == -3) || (status == -1))
			audio.lastTrackHtml = resourceUrl;
	}
}
