/*
 * Bridges a metadata fetch for one audio item back to the owning Audio174703: metadata goes to
 * showTrackInfo together with that item, and some errors are recorded on it.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174703ShoutcastListener implements MetadataFetchTask.TrackListener {

    private final Audio174703    outer;
    private final AudioItem audioItem;

    Audio174703ShoutcastListener(final Audio174703 outer,
                          final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata result)
    {
        outer.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(final String errorMsg, final int errorCode)
    {
        // Only codes -1 and -3 are kept; any other code is ignored, so lastBadHtml keeps its
        // previous value and nothing is shown.
        switch (errorCode) {
            case -3:
            case -1:
                // Keep the message of the failed metadata request
                outer.lastBadHtml = errorMsg;
                break;
        }
    }
}
