/*
 * Closes dialog 3 and shows dialog 2 for one AudioItem with only its title and description. The
 * artist, album, year and shoutcast fields are cleared, and the refresh animation starts before
 * the list refreshes.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476140$18 implements Runnable
{
	final Audio476140 this$0;
	final AudioItem item;
	Audio476140$18( Audio476140 activity, AudioItem audioItem )
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		this$0.stopBlink();
		this$0.startRefreshAnimation();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
