package com.E.L.I.lab.dev3939.andapps066;

final class Audio174868ShoutcastListener implements MetadataFetchTask.TrackListener {
    final Audio174868 owner;
    final AudioItem item;

    Audio174868ShoutcastListener(Audio174868 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // only codes -3 and -1 keep the message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastBadHtml = message;
    }
}
