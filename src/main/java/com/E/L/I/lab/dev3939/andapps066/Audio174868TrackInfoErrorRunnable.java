package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

final class Audio174868TrackInfoErrorRunnable implements Runnable {
    final Audio174868 this$0;

    Audio174868TrackInfoErrorRunnable(Audio174868 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a toast instead of the edit dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
