/*
 * Receives looked-up details for one item and opens the track-info dialog: title and description
 * come from the item, artist, album and year from the details, and the Shoutcast field is cleared.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class TrackInfoLoadListener
implements TrackInfoCallback {
	final Audio174866 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio174866 activity, 
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackDetails) {
		activity.removeDialog(Audio174866.GET_TRACK_INFO);
		Audio174866.hideTrackInfoProgress(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty strings instead of nulls for artist,
		// album and year.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoFields();
		this.activity.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are filled and showingTrackInfo is set,
		// just before it is shown.
		Audio174866.prepareTrackInfoDialog(activity);
		activity.showDialog(Audio174866.TRACK_INFO_DIALOG);
	}
}
