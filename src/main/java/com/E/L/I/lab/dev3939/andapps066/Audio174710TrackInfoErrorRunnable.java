/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's Context.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.widget.Toast;

final class Audio174710TrackInfoErrorRunnable implements Runnable
{
	final Audio174710 owner;

	Audio174710TrackInfoErrorRunnable(Audio174710 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
