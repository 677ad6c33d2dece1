package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	private final Audio600820 owner;
	
	private final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio600820 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelTimer();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, whatever trackInfo holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.minimizeTrackInfoView();
		owner.showingTrackInfo = true;
		owner.startSeekTimer();
		owner.showDialog(2);
	}

}
