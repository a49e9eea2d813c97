/*
 * Once track info is loaded, it swaps dialog 3 for dialog 2 filled with the item's title and
 * description. Artist, album and year come from the result, or are empty strings when it is null.
 * The Shoutcast field is always cleared, and the views are updated before the dialog is shown.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476131$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio476131 audio;
	final AudioItem item;

	Audio476131$17(Audio476131 audio1,
			final AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}
}
