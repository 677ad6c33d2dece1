package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Context;

/**
 * The label a share text names where the track gives none: the app's label.
 */
public class TrackLabels {
    /** The string resource of the app's label. */
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label resource labelId. */
    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
