/*
 * Shows the track info dialog for one AudioItem, taking the title and description from the item
 * and the artist, album and year from a TrackInfo result.
 */
package com.E.L.I.lab.dev3939.andapps066;

/**
 * <p/>Fills the track info fields from a <code>TrackInfo</code> result and
 * shows the track info dialog.
 */
final class TrackInfoListener implements TrackInfoCallback {
    final Audio174877 activity;
    
    final AudioItem item;
    
    TrackInfoListener(final Audio174877 audio, final AudioItem item) {
        super();
        activity = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(Audio174877.PROGRESS_DIALOG);
        activity.clearTrackInfo();
        
        activity.trackInfoTitle = item.title;
        
        // A null result leaves those three fields empty and does not fail.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        Audio174877.updateTrackInfo(activity);
    
        activity.showingTrackInfo = true;
    
        // Unlike ShowTrackInfoRunnable, the dialog is prepared only after the fields are set and
        // updateTrackInfo has run.
        Audio174877.prepareTrackInfoDialog(activity);
        
        activity.showDialog(Audio174877.CONFIRM_TRACK_INFO_DIALOG);
    }
}
