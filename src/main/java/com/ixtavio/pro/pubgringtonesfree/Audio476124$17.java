package com.ixtavio.pro.pubgringtonesfree;

final class Audio476124$17 implements TrackInfoListener
{
	final Audio476124 outer;
	final AudioItem item;
	
	Audio476124$17(Audio476124 outer2, AudioItem item2)
	{
		super();
		this.outer = outer2;
		this.item = item2;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// Closes dialog 3 and clears earlier details before the new values are filled in.
		outer.removeDialog(3);
		Audio476124.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		
		// Null info yields empty strings rather than nulls for artist, album and year.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio476124.createTrackInfo(outer);
		outer.showingTrackInfo = true;
		// Must follow createTrackInfo and precede showDialog(2).
		Audio476124.updateTrackInfo(outer);
		outer.showDialog(2);
	}
}
