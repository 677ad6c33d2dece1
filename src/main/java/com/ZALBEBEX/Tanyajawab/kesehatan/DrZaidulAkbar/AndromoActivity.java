package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every audio screen. onCreate sets the screen's content view through its
 * setContentView() hook and puts the layout's Toolbar up as the action bar, with Up to the parent
 * screen when that one is reachable. The screen's theme must have no action bar of its own.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen's parent, the first class its getParentClassNamesArray() names, is an
     * activity of the app that can be started.
     */
    public static class ParentChecker {
        /** theme names the design the screen asks for; every theme here shows Up the same way. */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String[] parents = activity.getParentClassNamesArray();
            return parents.length > 0 && new Intent().setClassName(activity, parents[0])
                    .resolveActivity(activity.getPackageManager()) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        if (getSupportActionBar() != null && isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's onCreate, so the views it inflates there are in place. The toolbar
     * shows no image to take a colour swatch from, so the swatch has no colours: -1 for both.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /** Up goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the screens' onCreateOptionsMenu(Menu) once their own items are in; the base adds
     * none, whatever the screens pass (always false), and shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean option) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Where the screens load their ads again. Scheduling a delayed load belongs to the ad
     * services, which are not rebuilt (see AdBanner), so nothing here calls it.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Inflates the screen's layout: the screens call setContentView(int) here. */
    protected abstract void setContentView();

    /** The toolbar's colour swatch: its colour and its text colour, -1 where it has none. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the parent screens, the first one being the one Up goes to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
