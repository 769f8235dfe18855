/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings kept in the default shared preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context ctx) {
        String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
