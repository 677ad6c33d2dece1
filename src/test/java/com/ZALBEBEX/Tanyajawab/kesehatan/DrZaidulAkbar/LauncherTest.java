/*
 * Checks MainActivity's launcher list. There is one row for each activity the manifest declares,
 * less one. Each row's text is the label of the screen it opens, and each opened screen is an
 * AndromoActivity. At 1600 dp wide, mdpi, the tests check the grid's span count with
 * ThemeUtils.AUTO_COLUMNS left on and turned off. A last test checks that binding
 * CustomCheckboxPreference lifts a single-line limit from a title.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * setup runs the activity to its resumed state. Idling the main looper then runs the work it
     * posted, before the RecyclerView is looked up.
     */
    private static RecyclerView startLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) launcher.findViewById(R.id.recycler);
    }

    /** Each screen the manifest declares has a row, titled by its label, that opens it. */
    @Test
    public void listsTheScreensAndOpensTheOneTapped() throws Exception {
        RecyclerView screens = startLauncher();
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] declared = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // Rows number one fewer than the activities the manifest declares.
        assertEquals(declared.length - 1, screens.getAdapter().getItemCount());
        for (int i = 0; i < screens.getAdapter().getItemCount(); i++) {
            // The list is longer than the window: each row is scrolled into view
            screens.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            // findViewHolderForAdapterPosition finds only rows that are laid out, which the scroll
            // and idle just above ensure. Each row's view is a TextView.
            TextView row = (TextView) screens.findViewHolderForAdapterPosition(i).itemView;
            row.performClick();
            // The list's context is the launcher activity, whose shadow records the intent the
            // click started.
            ComponentName opened = shadowOf((MainActivity) screens.getContext()).getNextStartedActivity().getComponent();
            // The row's text must equal the string of the opened activity's label resource.
            assertEquals(context.getString(context.getPackageManager().getActivityInfo(opened, 0).labelRes),
                    row.getText().toString());
            // Loads the opened class by name to check it extends AndromoActivity.
            assertTrue(AndromoActivity.class.isAssignableFrom(Class.forName(opened.getClassName())));
        }
    }

    // At 1600 px a requested single column of the 1080 px reference width fits best as two, also
    // when the list is attached again.
    @Test
    @Config(qualifiers = "w1600dp-h900dp-mdpi")
    public void autoColumnsFitTheSpanCountToTheWidth() {
        RecyclerView screens = startLauncher();
        assertEquals(2, ((GridLayoutManager) screens.getLayoutManager()).getSpanCount());
        ViewGroup parent = (ViewGroup) screens.getParent();
        // Detaching and attaching the list again must leave the fitted span count at 2.
        parent.removeView(screens);
        parent.addView(screens);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridLayoutManager) screens.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1600dp-h900dp-mdpi")
    public void withoutAutoColumnsTheRequestedSpanCountStays() {
        // The preference is committed before the launcher starts, so the grid keeps the requested
        // single column.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(ThemeUtils.AUTO_COLUMNS, false).commit();
        assertEquals(1, ((GridLayoutManager) startLauncher().getLayoutManager()).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleMayWrap() {
        // A row holding a single-line TextView with android.R.id.title, the id the bound
        // preference looks up. After binding, its line limit must be Integer.MAX_VALUE.
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        new CustomCheckboxPreference(RuntimeEnvironment.getApplication())
                .onBindViewHolder(android.support.v7.preference.PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
