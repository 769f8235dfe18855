package com.E.L.I.lab.dev3939.andapps066;

final class Audio174868TrackInfoCallback implements TrackInfoCallback {
    final Audio174868 this$0;
    final AudioItem val$item;

    Audio174868TrackInfoCallback(Audio174868 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dismisses the progress dialog before filling the fields and opening the edit dialog.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
