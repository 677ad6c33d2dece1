package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * Fallback that shows only the item's title and description, with every other track field blank.
 */
final class Audio604089ShowInfoRunnable implements Runnable {
    final Audio604089 outer;
    final AudioItem item;


    Audio604089ShowInfoRunnable(Audio604089 audio, AudioItem audioItem) {

        outer = audio;
        item = audioItem;
    }

    /**
     * When an object implementing interface <code>Runnable</code> is used
     * to create a thread, starting the thread causes the object's
     * <code>run</code> method to be called in that separately executing
     * thread.
     * <p/>
     * The general contract of the method <code>run</code> is that it may
     * take any action whatsoever.
     *
     * @see Thread#run()
     */
    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.pendingTask = null;
        outer.pendingItem = null;

        // showDialog runs only after all fields are assigned.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }


}
