/*
 * Reports a failed track-info fetch for an Audio602290 activity: when run, it closes dialog 3 and
 * shows a long toast, with the activity as its context.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

final class Audio602290ErrorRunnable
    implements Runnable
{
    Audio602290ErrorRunnable(Audio602290 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio602290 owner;
}
