/*
 * Fills the owner's track-info fields from a TrackInfo result and shows the track-info dialog.
 * Title and description always come from the item. Artist, album and year come from the info, or
 * are blank when it is null, and the Shoutcast field is cleared. The progress dialog and any
 * earlier track-info dialog are dismissed, and showingTrackInfo is set before showDialog.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audio174712 owner;
    final AudioItem item;

    TrackInfoHandler(final Audio174712 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(Audio174712.GETTING_TRACK_INFO_ID);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.dismissTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.dismissGettingTrackInfoDialog();
        owner.showDialog(Audio174712.TRACK_INFO_ID);
    }
}
