/*
 * Routes the results of a metadata fetch back to its owner: received metadata opens the track info
 * display for the item, and some errors keep the returned html.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174868ShoutcastListener implements MetadataFetchTask.TrackListener {
    final Audio174868 owner;
    final AudioItem item;

    Audio174868ShoutcastListener(Audio174868 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // only codes -3 and -1 keep the html
        if (code != -3 && code != -1) {
            return;
        }
        // Any other code returns early and leaves the html stored earlier in place.
        owner.lastBadHtml = html;
    }
}
