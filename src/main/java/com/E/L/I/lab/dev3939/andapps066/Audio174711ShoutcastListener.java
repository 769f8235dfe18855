/*
 * Passes fetched Shoutcast metadata for the item to showTrackInfo. For error codes -3 and -1 it
 * stores the returned HTML in lastBadHtml, and it ignores other codes.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174711ShoutcastListener implements MetadataFetchTask.TrackListener {
	final Audio174711 audio;
	final AudioItem item;
	
	Audio174711ShoutcastListener(Audio174711 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error_code) {
		switch (error_code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
	
}
