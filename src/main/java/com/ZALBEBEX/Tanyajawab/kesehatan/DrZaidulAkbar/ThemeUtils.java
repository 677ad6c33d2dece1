package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Theme and layout settings the screens read.
 */
public class ThemeUtils {
    /** The default-preferences key of the auto columns setting; it is on unless set off. */
    public static final String AUTO_COLUMNS = "auto_columns";

    public static boolean isAutoColumnsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTO_COLUMNS, true);
    }

    /** The width, in pixels, on which a grid's requested span count gives the desired column width. */
    public static int getReferenceGridWidth(Context context) {
        return context.getResources().getInteger(R.integer.reference_grid_width);
    }
}
