/*
 * Runnable that removes dialog 3 through the owner, then reports the failure to get track info
 * with a long toast.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

final class Audio174870TrackInfoErrorRunnable
        implements Runnable {
    final Audio174870 owner;

    Audio174870TrackInfoErrorRunnable(Audio174870 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
