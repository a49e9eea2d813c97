/*
 * TrackInfoListener that closes dialog 3, fills the track info fields from the selected AudioItem
 * and the received TrackInfo, and opens dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio476147 audio476147;
	final AudioItem selectedAudioItem;

	TrackInfoLoadedCallback(Audio476147 audio476147, AudioItem ai) {
		this.audio476147 = audio476147;
		this.selectedAudioItem = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio476147.removeDialog(3);
		
		Audio476147.resetTrackInfoState(audio476147);
		
		audio476147.trackInfoTitle = selectedAudioItem.title;
		// A null TrackInfo gives empty artist, album and year rather than nulls, while title and
		// description still come from the item.
		if (trackInfo != null) {
			audio476147.trackInfoArtist = trackInfo.artist;
			audio476147.trackInfoAlbum = trackInfo.album;
			audio476147.trackInfoYear = trackInfo.year;
		} else {
			audio476147.trackInfoArtist = "";
			audio476147.trackInfoAlbum = "";
			audio476147.trackInfoYear = "";
		}
		audio476147.trackInfoShoutcast = "";
		
		audio476147.trackInfoDescription = selectedAudioItem.description;
		
		Audio476147.prepareTrackInfoDialog(audio476147);
		audio476147.showingTrackInfo = true;
		
		// Unlike TrackInfoFallbackTask, the text is cleared after the dialog is prepared, not
		// before.
		Audio476147.clearTrackInfoText(audio476147);
		audio476147.showDialog(2);
	}

}
