/*
 * Runs on the player's behalf when track info can't be fetched, closing dialog 3 and warning the
 * user with a long toast.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

final class Audioplayer_1610596805_3f00aabdd0ErrorRunnable
    implements Runnable
{
    final Audioplayer_1610596805_3f00aabdd0 owner;

    Audioplayer_1610596805_3f00aabdd0ErrorRunnable(Audioplayer_1610596805_3f00aabdd0 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        // removeDialog drops the dialog entirely, so a later showDialog(3) creates it afresh.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
