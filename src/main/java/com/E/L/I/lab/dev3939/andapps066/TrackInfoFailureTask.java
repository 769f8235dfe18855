/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying that track
 * info could not be obtained.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

final class TrackInfoFailureTask
	implements Runnable {
		final Audio174866 activity;

		TrackInfoFailureTask(Audio174866 activity) {
			this.activity = activity;
		}
		@Override
		public final void run() {
			activity.removeDialog(Audio174866.GET_TRACK_INFO);
			Toast.makeText(this.activity, 
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG
					).show();
		}
	}
