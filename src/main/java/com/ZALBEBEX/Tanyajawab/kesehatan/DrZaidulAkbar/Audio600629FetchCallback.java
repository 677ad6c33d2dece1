package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio600629FetchCallback implements Downloader.DownloadListener 
{
	final Audio600629 owner; 
	final AudioItem item;
	
	Audio600629FetchCallback(Audio600629 owner, AudioItem item)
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
	public final void onDownloadError(String url, int result)
	{
		// Only results -3 and -1 keep the URL as bad; other failures discard it.
		if (result == -3 || result == -1)
			owner.lastBadHtml = url;
	}
}
