package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner: ad services are not rebuilt here, so it loads no ad and leaves the
 * screens' ad frame empty.
 */
public class AdBanner {
    /** Would load an ad into adFrame (which may be null); the frame stays empty. */
    public static void load(Activity activity, LinearLayout adFrame) {
    }

    /** Would refresh the ad shown when a screen comes back; there is none. */
    public static void refresh() {
    }
}
