package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio600649$18 implements Runnable {
	final Audio600649 outer;
	
	final AudioItem audioItem;

	Audio600649$18(Audio600649 paramAudioDemo, AudioItem audioItem) {
		outer = paramAudioDemo;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio600649.access$5300(outer);
		Audio600649.access$5500(outer);
		// Only title and description come from audioItem. The other fields are blanked so earlier
		// values don't show.
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio600649.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
