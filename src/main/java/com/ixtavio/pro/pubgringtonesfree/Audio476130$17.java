/*
 * Listener that fills the activity's track-info fields from a lookup result and the item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476130$17
	implements TrackInfoListener
{
	
	final Audio476130 activity;
	final AudioItem item;
	
	Audio476130$17(Audio476130 audio476130, AudioItem audioitem)
	{
		activity = audio476130;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio476130.access$5300(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so values from
		// an earlier item are not shown.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio476130.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio476130.access$5500(activity);
		activity.showDialog(2);
	}
}
