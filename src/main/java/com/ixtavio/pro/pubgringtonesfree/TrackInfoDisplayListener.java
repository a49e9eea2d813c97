package com.ixtavio.pro.pubgringtonesfree;

/**
 * Fills the owner's track info fields from local item data plus any loaded TrackInfo, then shows
 * the dialog.
 */
final class TrackInfoDisplayListener implements TrackInfoListener
{
	final Audio476141 owner;
	final AudioItem item;

	TrackInfoDisplayListener(Audio476141 owner,AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dismiss the progress dialog.
		owner.removeDialog(3);
		owner.stopBlink();
		
		// We don't have Shoutcast info, so use the local track name and description.
		owner.trackInfoTitle = item.title;
		
		// If we got track info, set up data for the dialog.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Clearing these keeps values from a previously shown track out of the dialog.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		// The flag and the dialog setup have to be in place before showDialog().
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
