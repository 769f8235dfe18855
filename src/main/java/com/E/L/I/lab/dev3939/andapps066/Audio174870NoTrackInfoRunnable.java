/*
 * Runnable that fills the owner's track-info fields from the item's title and description alone,
 * blanking artist, album, year and Shoutcast text, then refreshes them and shows dialog 2 after
 * removing dialog 3.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174870NoTrackInfoRunnable
        implements Runnable {
    final Audio174870 owner;
    final AudioItem item;

    Audio174870NoTrackInfoRunnable(Audio174870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoFields();
        // Set only after the fields are refreshed, right before the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
