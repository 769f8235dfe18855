package com.E.L.I.lab.dev3939.andapps066;

/**
 * Fallback for an item whose tags cannot be read. Dialog 2 opens with only the item's title and
 * description.
 */
final class Audio174703NoTrackInfoRunnable implements Runnable {

    private final Audio174703    outer;
    private final AudioItem audioItem;

    Audio174703NoTrackInfoRunnable(final Audio174703 outer,
                          final AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Remove dialog 3 and reset the track information
        outer.removeDialog(Audio174703.TRACK_INFO_PROGRESS_DIALOG);
        outer.resetTrackInfo();
        // The view is refreshed right after the reset, before any new field is assigned.
        outer.refreshTrackInfoView();

        // Take the track title from the audioItem itself
        outer.trackInfoTitle = audioItem.title;

        // No artist, album, year or shoutcast information
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        // The description comes from the item on this path too.
        outer.trackInfoDescription = audioItem.description;

        // Now refresh the track information and show the track info dialog
        outer.refreshTrackInfoFields();
        // Unlike Audio174703TrackInfoCallback, refreshTrackInfoView is not called again after this flag is set.
        outer.showingTrackInfo = true;

        // The dialog opens last, after every field and the flag are set.
        outer.showDialog(Audio174703.TRACK_INFO_BASIC_DIALOG);
    }
}
