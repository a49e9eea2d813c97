package com.ixtavio.pro.pubgringtonesfree;

final class Audio476122$17 implements TrackInfoListener {
    final Audio476122 audio;
	final AudioItem item;
	
	Audio476122$17(Audio476122 all, AudioItem ai) {
		this.audio = all;
		this.item = ai;
	}
	
	/**
	 * Removes the progress dialog before the info dialog is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog 3 is the fetch progress, dialog 2 shows the info
		audio.removeDialog(3);
	
		Audio476122.access$5300(audio);
		
		audio.infoTitle = item.title;
		// Null info clears the fields so the dialog never shows a previous item's values.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.url;
		
		Audio476122.access$5100(audio);
		// Set before showDialog(2).
		audio.infoReady = true;
		Audio476122.access$5500(audio);
		audio.showDialog(2);
	}
}
