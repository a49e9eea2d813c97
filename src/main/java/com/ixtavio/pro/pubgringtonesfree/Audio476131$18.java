/*
 * A Runnable that shows dialog 2 with only the item's title and description after removing dialog
 * 3. It clears the artist, album, year and Shoutcast fields and prepares the dialog before filling
 * them.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476131$18
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio476131 audio;
	final AudioItem item;

	Audio476131$18(Audio476131 audio1,
			final AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}
}
