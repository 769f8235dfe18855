package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

/**
 * Failure path that closes only the progress dialog. No trackInfo field or flag changes.
 */
final class Audio174703TrackInfoErrorRunnable implements Runnable {

    private final Audio174703    outer;

    Audio174703TrackInfoErrorRunnable(final Audio174703 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Remove dialog 3, and notify the user that no track information
        // can be retrieved
        outer.removeDialog(Audio174703.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
            show();
    }
}
