/*
 * Fills the owner's track info fields for one item from a lookup result, then removes dialog 3 and
 * shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174868TrackInfoCallback implements TrackInfoCallback {
    final Audio174868 owner;
    final AudioItem item;

    Audio174868TrackInfoCallback(Audio174868 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year cleared, so only the
        // item's title and description are shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths, so nothing from an earlier item remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
