/*
 * Passes fetched Shoutcast metadata to the owner for display; on error it keeps the returned HTML
 * for only some codes.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174870ShoutcastListener
        implements MetadataFetchTask.TrackListener {
    final Audio174870 owner;
    final AudioItem item;

    Audio174870ShoutcastListener(Audio174870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 break out to store html in lastBadHtml; -2 and every other code return
        // without storing it.
        switch (code) {
            case -3:
            case -1:
                break;
            case -2:
            default:
                return;
        }
        this.owner.lastBadHtml = html;
    }
}
