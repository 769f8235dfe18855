package com.E.L.I.lab.dev3939.andapps066;

/**
 * Receives the tag lookup for one audio item. Title and description always come from the item, and
 * only artist, album and year come from the tags.
 */
final class Audio174703TrackInfoCallback implements TrackInfoCallback {

    private final Audio174703    outer;
    private final AudioItem audioItem;

    Audio174703TrackInfoCallback(final Audio174703 outer,
                          final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /**
     * Fills the track info fields from the lookup result and the audio item, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Remove dialog 3 and reset the track information
        outer.removeDialog(Audio174703.TRACK_INFO_PROGRESS_DIALOG);
        // Reset before the fields are assigned, so values from an earlier track never remain.
        outer.resetTrackInfo();

        // Take the track title from the audioItem itself
        outer.trackInfoTitle = audioItem.title;

        // Use the returned artist, album and year, if any
        if (result != null)  {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        }

        // Otherwise clear them
        else
        {
            // With a null result, empty strings are used in place of stale artist, album and year.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Clear the shoutcast information, and take the description from the audioItem
        outer.trackInfoShoutcast = "";
        // The description comes from the item, even when tags were read.
        outer.trackInfoDescription = audioItem.description;

        // Now refresh the track information and show the track info dialog
        outer.refreshTrackInfoFields();
        // The flag is set before refreshTrackInfoView, which may depend on it.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();

        // Dialog 2 opens on both the null and the non-null path.
        outer.showDialog(Audio174703.TRACK_INFO_BASIC_DIALOG);
    }
}
