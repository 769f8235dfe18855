package com.E.L.I.lab.dev3939.andapps066;

final class Audio174868NoTrackInfoRunnable implements Runnable {
    final Audio174868 this$0;
    final AudioItem val$item;

    Audio174868NoTrackInfoRunnable(Audio174868 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track info: only title and description are kept, the rest cleared, then
        // the edit dialog opens.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
