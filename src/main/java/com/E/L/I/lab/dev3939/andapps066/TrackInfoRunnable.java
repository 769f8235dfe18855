/*
 * Shows the track-info dialog with only what the item itself holds. After resetting the owner's
 * fields it sets the item's title and description and blanks artist, album, year and Shoutcast. It
 * dismisses the progress dialog and any earlier track-info dialog, and marks showingTrackInfo
 * before showDialog.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class TrackInfoRunnable implements Runnable {
    final Audio174712 owner;
    final AudioItem item;

    TrackInfoRunnable(final Audio174712 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        owner.removeDialog(Audio174712.GETTING_TRACK_INFO_ID);
        owner.resetTrackInfo();
        owner.dismissGettingTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.dismissTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio174712.TRACK_INFO_ID);
    }
}
