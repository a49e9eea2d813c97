/*
 * Fills the owner's track-info fields from the item's title and description, blanks the other
 * fields, then refreshes the view and opens dialog 2. The dialog is prepared before the fields are
 * set and refreshed.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class ShowTrackInfoTask implements Runnable
{
	final Audio476141 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio476141 owner,AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
	    // Dismiss the progress dialog.
	    owner.removeDialog(3);
	    owner.stopBlink();
	    owner.prepareTrackInfoDialog();
	    owner.trackInfoTitle = item.title;
	    // No metadata source is used on this path, so these three fields and the one after are
	    // cleared.
	    owner.trackInfoArtist = ""; 
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.refreshTrackInfoView();
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
