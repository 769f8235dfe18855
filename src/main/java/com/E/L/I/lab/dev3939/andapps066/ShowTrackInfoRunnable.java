/*
 * Shows the track info dialog for an item using only its own title and description, with artist,
 * album, year and the Shoutcast field left empty.
 */
package com.E.L.I.lab.dev3939.andapps066;

/**
 * <p/>Fills the track info fields from the AudioItem alone and shows the
 * track info dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio174877 activity;
    
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Audio174877 audio, final AudioItem item) {
        super();
        activity = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The progress dialog is removed and the fields cleared before new values are set. The
        // dialog is prepared before the fields are filled, and updateTrackInfo runs only after all
        // of them are set.
        activity.removeDialog(Audio174877.PROGRESS_DIALOG);
        activity.clearTrackInfo();
        Audio174877.prepareTrackInfoDialog(activity);
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        Audio174877.updateTrackInfo(activity);
    
        activity.showingTrackInfo = true;
    
        activity.showDialog(Audio174877.CONFIRM_TRACK_INFO_DIALOG);
    }
}
