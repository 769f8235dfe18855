package com.E.L.I.lab.dev3939.andapps066;

final class Audio174868$18 implements Runnable {
    final Audio174868 this$0;
    final AudioItem val$item;

    Audio174868$18(Audio174868 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track info: only title and path are kept, the rest cleared, then
        // the edit dialog opens.
        this$0.removeDialog(3);
        Audio174868.access$5300(this$0);
        Audio174868.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio174868.access$5100(this$0);
        this$0.editingTrackInfo = true;
        this$0.showDialog(2);
    }
}
