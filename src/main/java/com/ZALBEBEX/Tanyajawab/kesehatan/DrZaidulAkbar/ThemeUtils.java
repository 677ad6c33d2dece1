package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

    /** The resource the theme attribute attr holds, such as a style; 0 where the theme has none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the style themeId applied over its own theme. */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of the context's theme, or color where the theme has none. */
    public static int getSecondaryColor(Context context, int color) {
        return getThemeColor(context, android.R.attr.textColorSecondary, color);
    }

    /** The colour the theme attribute attr holds, such as R.attr.colorPrimary; 0 where none. */
    public static int getThemeColor(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    private static int getThemeColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
