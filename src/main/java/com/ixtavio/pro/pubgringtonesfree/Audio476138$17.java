/*
 * Handles a finished track info lookup for one item: it closes the loading dialog, stops the
 * loader, fills the activity's track info fields and opens the track info dialog.
 */
package com.ixtavio.pro.pubgringtonesfree;

@SuppressWarnings("deprecation")
final class Audio476138$17 implements TrackInfoListener {

	final Audio476138 audio;
	final AudioItem item;

    // -----------------------------------------------------------------------------------------------------
    
	Audio476138$17(Audio476138 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	// --------------------------------------------------------------------------------------------------
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the loading dialog.
		audio.removeDialog(3);
		audio.stopTrackInfoLoader();
		
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result still opens the dialog, with artist, album and year set blank so no
			// values from an earlier track remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on this path whatever the result.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfo();

		audio.showingTrackInfo = true;

		audio.refreshViews();

		// Dialog 2 is the track info dialog.
		audio.showDialog(2);
	}
	
}
