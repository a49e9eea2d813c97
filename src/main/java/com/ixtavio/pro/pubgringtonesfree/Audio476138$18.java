/*
 * Runnable for one item that gives up on fetched details: it closes the loading dialog, stops the
 * loader and opens the track info dialog with only the item's title and description.
 */
package com.ixtavio.pro.pubgringtonesfree;

@SuppressWarnings("deprecation")
final class Audio476138$18 implements Runnable  {

	final Audio476138 audio;
	final AudioItem item;
	
    // ----------------------------------------------------------------
    
	Audio476138$18(Audio476138 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	// ----------------------------------------------------------------
	
	@Override
	public final void run() {
		// Cancel the loading dialog and show the track info without any fetched details.
		audio.removeDialog(3);
		audio.stopTrackInfoLoader();
		// Unlike Audio476138$17, views are refreshed here before showingTrackInfo is set, not
		// after.
		audio.refreshViews();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfo();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}

}
