package com.E.L.I.lab.dev3939.andapps066;

final class Audio174868$17 implements TrackInfoListener {
    final Audio174868 this$0;
    final AudioItem val$item;

    Audio174868$17(Audio174868 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dismisses the progress dialog before filling the fields and opening the edit dialog.
        this$0.removeDialog(3);
        Audio174868.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio174868.access$5100(this$0);
        this$0.editingTrackInfo = true;
        Audio174868.access$5500(this$0);
        this$0.showDialog(2);
    }
}
