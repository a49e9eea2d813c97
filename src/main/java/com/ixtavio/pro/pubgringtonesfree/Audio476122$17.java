/*
 * Collects metadata for one item and hands it to the UI through audio.handler, so the info fields
 * are set on that handler's thread. A genre from onGenreReceived is held in a field and used when
 * the metadata update runs; an IOException posts Audio476122$19 instead.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

final class Audio476122$17 implements MediaMetadataTaskCallback {
    final Audio476122 audio;
	final AudioItem item;
	String genre;
	
	Audio476122$17(Audio476122 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onGenreReceived(String genre) {
		// Read only when the posted update runs, so a genre arriving after that is not shown for
		// this item.
		this.genre = genre;
	}

	@Override
	public final void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
		audio.handler.post(() -> {
		// dialog 3 is the fetch progress, dialog 2 shows the info
		audio.removeDialog(3);
	
		audio.showHeaderIcon();
		
		audio.infoTitle = item.title;
		// All-null metadata clears the fields so the dialog never shows a previous item's values.
		if (artist != null || album != null || genre != null) {
			audio.infoArtist = artist;
			audio.infoAlbum = album;
			audio.infoGenre = genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		
		audio.enableHeaderArt();
		audio.infoReady = true;
		audio.showHeader();
		audio.showDialog(2);
		});
	}

	@Override
	public final void onIOException(IOException e) {
		audio.handler.post(new Audio476122$19(audio));
	}
}
