/*
 * Shows track info for one audio item using only its title and description. It clears artist,
 * album, year and shoutcast, drops the pending task, closes dialog 3 and opens dialog 2.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio600649ShowInfoRunnable implements Runnable {
	final Audio600649 outer;
	
	final AudioItem audioItem;

	Audio600649ShowInfoRunnable(Audio600649 activity, AudioItem audioItem) {
		outer = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
