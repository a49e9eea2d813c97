/*
 * Once track info arrives for one AudioItem, closes dialog 3, fills the activity's track-info
 * fields and opens dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476140$17 implements TrackInfoListener
{
	final Audio476140 this$0;
	final AudioItem item;
	Audio476140$17( Audio476140 activity, AudioItem audioItem )
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(	TrackInfo trackInfo )
	{
		this$0.removeDialog( 3 );
		this$0.stopBlink();
		this$0.trackInfoTitle = item.title;
		// When trackInfo is null, artist, album and year become empty strings, so values from an
		// earlier item are not shown.
		if ( trackInfo != null )
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshList();
		// Set before showDialog so the dialog opens in track-info mode.
		this$0.showingTrackInfo = true;
		this$0.startRefreshAnimation();
		this$0.showDialog( 2 );
	}
}
