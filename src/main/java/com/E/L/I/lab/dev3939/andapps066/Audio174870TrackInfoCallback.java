/*
 * Fills the owner's track-info fields from a TrackInfo result and the item, then shows dialog 2
 * after removing dialog 3. The item supplies title and description; the result supplies artist,
 * album and year.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174870TrackInfoCallback
        implements TrackInfoCallback {
    final Audio174870 owner;
    final AudioItem item;

    Audio174870TrackInfoCallback(Audio174870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared on both branches.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoFields();
        // Set just before the dialog is shown; here prepareTrackInfoDialog runs after the fields are
        // filled, the reverse of the fallback Runnable.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
