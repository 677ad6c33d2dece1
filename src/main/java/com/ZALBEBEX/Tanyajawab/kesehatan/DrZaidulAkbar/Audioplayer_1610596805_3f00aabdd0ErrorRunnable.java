package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

final class Audioplayer_1610596805_3f00aabdd0ErrorRunnable
    implements Runnable
{
    final Audioplayer_1610596805_3f00aabdd0 this$0;

    Audioplayer_1610596805_3f00aabdd0ErrorRunnable(Audioplayer_1610596805_3f00aabdd0 audioplayer_1610596805_3f00aabdd)
    {
        this$0 = audioplayer_1610596805_3f00aabdd;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
