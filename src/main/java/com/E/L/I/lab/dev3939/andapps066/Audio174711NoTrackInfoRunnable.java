package com.E.L.I.lab.dev3939.andapps066;

final class Audio174711NoTrackInfoRunnable implements Runnable {
	final Audio174711 audio;
	final AudioItem const_item;
	
	Audio174711NoTrackInfoRunnable(Audio174711 audio_174711_obj, AudioItem track_item) {
		audio = audio_174711_obj;
		const_item = track_item;
	}
	
	@Override
	public final void run() {
		// Fallback that opens dialog 2 with the item's own title and description and clears the
		// other fields.
		audio.removeDialog(3); 
		Audio174711.stopTrackInfoLoading(audio);
		Audio174711.resetTrackInfoDialog(audio);
		audio.trackInfoTitle = const_item.title;
		audio.trackInfoArtist = ""; 
		audio.trackInfoAlbum = ""; 
		audio.trackInfoYear = ""; 
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = const_item.description;
		Audio174711.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
