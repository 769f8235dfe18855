/*
 * Fills the track info dialog from a TrackInfo result: artist, album and year come from the
 * result, and title and description come from the item. It removes the getting-info dialog and
 * stops loading before filling the fields, then updates the views and shows the dialog.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174711TrackInfoCallback implements TrackInfoCallback {
	final Audio174711 audio;
	final AudioItem item;
	
	Audio174711TrackInfoCallback(Audio174711 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio174711.DIALOG_GETTING_TRACK_INFO); 
		Audio174711.stopTrackInfoLoading(audio);
		audio.trackInfoTitle = item.title;
		// A null result blanks these fields, so values from an earlier track are never shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = ""; 
			audio.trackInfoAlbum = ""; 
			audio.trackInfoYear = ""; 
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio174711.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio174711.resetTrackInfoDialog(audio);
		audio.showDialog(Audio174711.DIALOG_TRACK_INFO);
	}
}
