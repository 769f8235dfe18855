/*
 * Stand-in for the ad network that fills each screen's content ad container (a hosted ad service
 * that can't be had here). It loads and shows nothing: the container is emptied and hidden.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private static final String TAG = "AdLoader";

    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
        Log.d(TAG, "reset: there is no ad state");
    }
}
