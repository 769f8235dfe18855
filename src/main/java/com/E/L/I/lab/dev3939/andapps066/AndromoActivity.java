package com.E.L.I.lab.dev3939.andapps066;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every audio screen: it sets the screen's content and toolbar, hands the toolbar colours
 * to the screen once its onCreate has run and posts the delayed ad load while resumed.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * The ad load runs this long after a resume, and only if no onPause comes first to remove it.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();
    /**
     * True from the post until the runnable runs or onPause removes it, so a second onResume in
     * between never queues a second load.
     */
    private boolean adLoadPosted;

    private final Runnable adLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // getSupportActionBar is non-null here only because setSupportActionBar just ran. The
            // layout must hold a Toolbar with id toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    /**
     * Runs after the screen's onCreate, so the screen's views (the control bar too) exist. The
     * swatch is the toolbar's background colour, or -1 when the toolbar has no plain colour; its
     * text colour is -1, so each screen takes it from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This is read without checking isToolbarEnabled, so every layout needs a view with id
        // toolbar.
        Drawable background = findViewById(R.id.toolbar).getBackground();
        int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
        onToolbarSwatchReady(color, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.postDelayed(adLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onPause() {
        // The load is removed before super.onPause and the flag cleared, so the next resume posts
        // a fresh load.
        handler.removeCallbacks(adLoad);
        adLoadPosted = false;
        super.onPause();
    }

    public void onDelayedAdLoad() {
        // Overrides must call this, or adLoadPosted stays true and later resumes never post again.
        adLoadPosted = false;
    }

    protected void setToolbarTitle(int titleResId) {
        getSupportActionBar().setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) || showMenu;
    }

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Tells whether the screen has a parent screen to go up to.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /**
         * Only the first class name is checked. An empty array gives false, and so does a name
         * that cannot be loaded.
         */
        public boolean isParentReachable(AndromoActivity activity, String uiStyle) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents.length == 0) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
