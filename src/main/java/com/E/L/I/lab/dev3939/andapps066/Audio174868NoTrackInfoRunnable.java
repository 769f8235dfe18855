package com.E.L.I.lab.dev3939.andapps066;

final class Audio174868NoTrackInfoRunnable implements Runnable {
    final Audio174868 owner;
    final AudioItem item;

    Audio174868NoTrackInfoRunnable(Audio174868 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track info: only title and description are kept, the rest cleared, then
        // the edit dialog opens.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // prepareTrackInfoDialog runs here before the new fields are assigned. The callback calls
        // it after them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        // Dialog 2 opens only after the flag is set.
        owner.showDialog(2);
    }
}
