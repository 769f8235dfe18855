/*
 * Shows the owner's track-info dialog for an item with no fetched track data, using only the
 * item's title and description and leaving every other field blank.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174710NoTrackInfoRunnable implements Runnable
{
	final Audio174710 owner;
	final AudioItem item;

	Audio174710NoTrackInfoRunnable(Audio174710 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs only after all six track-info fields have been assigned above.
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
