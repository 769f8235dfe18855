/*
 * Takes a track-info lookup result for one item and shows it in the owner's track-info dialog,
 * with title and description from the item and artist, album and year from the result.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174710TrackInfoCallback implements TrackInfoCallback
{
    final Audio174710 owner;
    final AudioItem item;

    Audio174710TrackInfoCallback(Audio174710 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, whether or not a result arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
