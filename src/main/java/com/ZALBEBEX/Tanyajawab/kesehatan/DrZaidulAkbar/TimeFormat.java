package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import java.util.Locale;

/**
 * Formats a playback time for the screens' time views.
 */
public class TimeFormat {
    /** millis as minutes and seconds, "m:ss": 0 is "0:00", 75000 is "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
