/*
 * Runnable that shows the track-info dialog using only the item's own title and description, with
 * artist, album, year and Shoutcast cleared. It closes the progress dialog first and sets
 * showingTrackInfo before calling showDialog.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class TrackInfoFallbackTask
implements Runnable {
	final Audio174866 activity;
	final AudioItem item;

	TrackInfoFallbackTask(Audio174866 activity, 
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(Audio174866.GET_TRACK_INFO);
		Audio174866.hideTrackInfoProgress(activity);
		Audio174866.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio174866.TRACK_INFO_DIALOG);
	}
}
