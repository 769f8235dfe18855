/*
 * Passes a metadata fetch's outcome for one item on to its owner: metadata goes to showTrackInfo,
 * and some errors record the returned html.
 */
package com.E.L.I.lab.dev3939.andapps066;

final class Audio174710ShoutcastListener implements MetadataFetchTask.TrackListener
{

	final Audio174710 owner;
	final AudioItem item;

	Audio174710ShoutcastListener(Audio174710 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
	{
		owner.showTrackInfo(item, shoutcastmetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		default:
			break;

		// Only codes -3 and -1 store the html; any other code is ignored.
		case -3: 
		case -1: 
			owner.lastBadHtml = html;
			break;
		}
	}
}
