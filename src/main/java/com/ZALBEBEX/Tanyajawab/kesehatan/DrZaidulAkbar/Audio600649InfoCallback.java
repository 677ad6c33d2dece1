/*
 * Receives track info for one audio item and loads it into the owning Audio600649's track-info
 * fields, then closes dialog 3 and opens dialog 2.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio600649InfoCallback implements TrackInfoCallback {
	final Audio600649 outer;
	final AudioItem audioItem;
	
	Audio600649InfoCallback(Audio600649 activity, AudioItem audioItem) {
		outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = audioItem.title;
		// Title and description always come from the audio item; a null info leaves artist, album
		// and year as empty strings instead of null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
