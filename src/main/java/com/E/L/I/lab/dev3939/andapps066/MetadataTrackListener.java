/*
 * Passes the result of a metadata fetch for one AudioItem to the activity: metadata goes to
 * showTrackInfo, and codes -1 and -3 keep the returned html in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps066;

/**
 * <p/>Receives the result of a metadata request for an AudioItem.
 */
final class MetadataTrackListener implements MetadataFetchTask.TrackListener {
    final Audio174877 activity;
    
    final AudioItem item;
    
    MetadataTrackListener(final Audio174877 audio, final AudioItem item) {
        super();
        activity = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata meta) {
        activity.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // All other result codes are ignored.
        switch(resultCode) {
            case -3:
            case -1: {
                activity.lastBadHtml = html;
                break;
            }
            default: {
                break;
            }
        }
    }
}
