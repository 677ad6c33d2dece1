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
        owner.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
