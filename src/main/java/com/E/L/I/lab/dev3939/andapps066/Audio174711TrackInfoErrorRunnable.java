/*
 * Removes the getting-info dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

final class Audio174711TrackInfoErrorRunnable implements Runnable {
	final Audio174711 audio;
	
	Audio174711TrackInfoErrorRunnable(Audio174711 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio174711.DIALOG_GETTING_TRACK_INFO);
    	(Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)).show();
	}

}
