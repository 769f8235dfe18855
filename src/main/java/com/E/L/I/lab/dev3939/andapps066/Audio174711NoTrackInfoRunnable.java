/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and Shoutcast fields blanked. It first removes the getting-info dialog and stops loading,
 * then updates the views before showing the dialog.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174711NoTrackInfoRunnable implements Runnable {
	final Audio174711 audio;
	final AudioItem item;
	
	Audio174711NoTrackInfoRunnable(Audio174711 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio174711.DIALOG_GETTING_TRACK_INFO); 
		Audio174711.stopTrackInfoLoading(audio);
		Audio174711.resetTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ""; 
		audio.trackInfoAlbum = ""; 
		audio.trackInfoYear = ""; 
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio174711.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio174711.DIALOG_TRACK_INFO);
	}
}
