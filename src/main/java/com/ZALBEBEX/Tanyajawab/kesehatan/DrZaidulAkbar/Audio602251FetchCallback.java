/*
 * Passes a download's outcome for one audio item back to its owner: a completed download goes to
 * showTrackInfo with that item, while an error only records text.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio602251FetchCallback
	implements Downloader.DownloadListener
{

	final Audio602251 owner;
	final AudioItem item;

	Audio602251FetchCallback(Audio602251 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String error, int statusCode)
	{
		// Only the error codes -3 and -1 keep the returned text.
		if(statusCode == -3 || statusCode == -1)
		{
			// Any other code leaves lastHtml as it was.
			owner.lastHtml = error;
			return;
		} else
		{
			return;
		}
	}
}
