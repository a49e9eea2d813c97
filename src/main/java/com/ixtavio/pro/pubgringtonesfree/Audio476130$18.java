/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476130$18
	implements Runnable
{
	
	final Audio476130 activity;
	final AudioItem item;
	
	Audio476130$18(Audio476130 audio476130, AudioItem audioitem)
	{
		activity = audio476130;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio476130.access$5300(activity);
		Audio476130.access$5500(activity);
		// Unlike the track-info listener, access$5500 is called here before the fields are filled.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio476130.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
