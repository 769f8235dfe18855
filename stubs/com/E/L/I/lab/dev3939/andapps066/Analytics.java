/*
 * Stand-in for the analytics service the screens report their events to (a hosted tracking
 * service that can't be had here). It sends nothing anywhere: it only logs the event.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
