/*
 * Passes one metadata fetch's outcome for an AudioItem to its Audio174712 owner. Metadata goes to
 * showTrackInfoCall, and for result codes -3 and -1 the returned HTML is stored in lastBadHtml;
 * other error codes are ignored.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class MetadataListener implements MetadataFetchTask.TrackListener {
    final Audio174712 owner;
    final AudioItem item;

    MetadataListener(final Audio174712 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onMetadata(final ShoutcastMetadata metadata) {
        owner.showTrackInfoCall(item, metadata);
    }

    @Override public final void onError(final String html, final int resultCode) {
        if ((resultCode == -3) ||
                (resultCode == -1))
        {
            owner.lastBadHtml = html;
        }
    }
}
