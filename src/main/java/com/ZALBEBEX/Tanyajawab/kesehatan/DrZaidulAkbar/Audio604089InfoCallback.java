package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio604089InfoCallback implements TrackInfoCallback {
	final Audio604089 outer;
	final AudioItem item;


	Audio604089InfoCallback(Audio604089 audio, AudioItem audioItem) {

		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and the pending task cleared before dialog 2 opens, so only one result
		// is shown.
		outer.removeDialog(3);

		outer.pendingTask = null;
		outer.pendingItem = null;

		// Display the track information.
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			// Empty strings replace values left over from a previously shown track.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
