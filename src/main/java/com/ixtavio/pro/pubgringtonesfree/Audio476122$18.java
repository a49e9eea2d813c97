/*
 * Runnable that shows one item's info with only its title and URI, blanking artist, album, genre
 * and comment, and marks the info ready before opening the info dialog.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476122$18 implements Runnable {
    final Audio476122 audio;
	final AudioItem item;
	
	Audio476122$18(Audio476122 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() {
		// dialog 3 is the fetch progress, dialog 2 shows the info
		audio.removeDialog(3);
	
		audio.showHeaderIcon();
		audio.showHeader();
		
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		
		audio.enableHeaderArt();
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
