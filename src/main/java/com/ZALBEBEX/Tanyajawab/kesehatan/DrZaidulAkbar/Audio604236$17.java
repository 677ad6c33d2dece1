package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio604236$17 implements TrackInfoCallback {

	Audio604236$17(Audio604236 activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both never show at once.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The dialog is prepared only after all fields are set and the views updated.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio604236 owner;
}
