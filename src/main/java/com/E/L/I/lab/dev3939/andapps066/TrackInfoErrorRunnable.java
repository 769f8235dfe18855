package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

/**
 * <p/>Removes the pending dialog and reports that the track info could not
 * be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio174877 activity;
    
    TrackInfoErrorRunnable(final Audio174877 audio) {
        super();
        activity = audio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is cleared so it does not stay on screen after the failure.
        activity.removeDialog(Audio174877.PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
