/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast left empty. It removes dialog 3 before showing dialog 2, following the same
 * steps as Audio476124$17.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476124$18 implements Runnable
{
	final Audio476124 outer;
	final AudioItem item;
	
	Audio476124$18(Audio476124 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio476124.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title; 
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio476124.createTrackInfo(outer);
		outer.showingTrackInfo = true;
		Audio476124.updateTrackInfo(outer);
		outer.showDialog(2);
	}
}
