package com.E.L.I.lab.dev3939.andapps066;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read through the application context that init keeps. Before init
 * runs the network counts as connected.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    public static void init(Context ctx) {
        // The application context is kept, so the static field holds no activity.
        context = ctx.getApplicationContext();
    }

    public static boolean isConnected() {
        // With no context nothing can be asked, so callers are not blocked.
        if (context == null) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads run only on a connected network that is not metered.
     */
    public static boolean isDownloadAllowed() {
        if (!isConnected()) return false;
        // Reached only without a context, after isConnected reported true for the same reason.
        if (context == null) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !manager.isActiveNetworkMetered();
    }
}
