/*
 * Removes the owner's getting-track-info dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Audio174712 owner;

    ToastRunnable(final Audio174712 owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        owner.removeDialog(Audio174712.GETTING_TRACK_INFO_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
