/*
 * On a failed track info lookup, removes dialog 3 from the owner and shows a long toast saying the
 * track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

final class Audio174868TrackInfoErrorRunnable implements Runnable {
    final Audio174868 owner;

    Audio174868TrackInfoErrorRunnable(Audio174868 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
