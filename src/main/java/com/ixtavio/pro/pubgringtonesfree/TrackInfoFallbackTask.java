/*
 * Runnable that replaces dialog 3 with dialog 2, filling the track info fields only from the
 * selected AudioItem and leaving every other field blank.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoFallbackTask implements Runnable {
	final Audio476147 audio476147;
	final AudioItem selectedAudioItem;
	
	//shows the track info dialog with the item's own title and description only
	TrackInfoFallbackTask(Audio476147 audio476147, AudioItem ai) {
		this.audio476147 = audio476147;
		this.selectedAudioItem = ai;
	}
	
	@Override
	public final void run() {
		audio476147.removeDialog(3);
		
		// Reset and clear run before the fields are set, so they cannot overwrite the values
		// assigned below.
		Audio476147.resetTrackInfoState(audio476147);
		Audio476147.clearTrackInfoText(audio476147);
		
		audio476147.trackInfoTitle = selectedAudioItem.title;
		audio476147.trackInfoArtist = "";
		audio476147.trackInfoAlbum = "";
		audio476147.trackInfoYear = "";
		audio476147.trackInfoShoutcast = "";
		audio476147.trackInfoDescription = selectedAudioItem.description;
		
		// The dialog is prepared only after the fields are filled, then dialog 2 is shown.
		Audio476147.prepareTrackInfoDialog(audio476147);
		audio476147.showingTrackInfo = true;
		audio476147.showDialog(2);
	}
}
