/*
 * Receives metadata for one AudioItem and applies it on the handler's thread. It removes dialog 3
 * and rebuilds the track info from the item's title and description plus the artist, album and
 * year received, then shows dialog 2. Fields are filled before createTrackInfo and updateTrackInfo
 * run. An IOException posts Audio476124$19 instead.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

final class Audio476124$17 implements MediaMetadataTaskCallback
{
	final Audio476124 outer;
	final AudioItem item;
	
	Audio476124$17(Audio476124 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description)
	{
		// Posting moves the dialog and field changes onto the handler's thread rather than the
		// caller's.
		outer.handler.post(() -> {
		outer.removeDialog(3);
		Audio476124.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		
		// All-null metadata yields empty strings rather than nulls for artist, album and year.
		if (artist != null || album != null || year != null)
		{
			outer.trackInfoArtist = artist;
			outer.trackInfoAlbum = album;
			outer.trackInfoYear = year;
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
		Audio476124.updateTrackInfo(outer);
		outer.showDialog(2);
		});
	}
	
	@Override
	public final void onIOException(IOException e)
	{
		outer.handler.post(new Audio476124$19(outer));
	}
}
