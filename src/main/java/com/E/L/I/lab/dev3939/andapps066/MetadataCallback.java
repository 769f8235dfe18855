/*
 * Passes the results of a metadata fetch for one audio item to the activity, which shows the
 * metadata; for error codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class MetadataCallback
implements MetadataFetchTask.TrackListener {
	final Audio174866 activity;
	final AudioItem item;

	MetadataCallback(Audio174866 activity, 
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		this.activity.showShoutcastInfo(item, metadata);
	}
	@Override
	public final void onError(String html, int code) {
		if (code == -3 
				|| code == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
