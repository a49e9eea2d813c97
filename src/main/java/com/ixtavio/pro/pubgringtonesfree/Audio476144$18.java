/*
 * Shows dialog 2 for the stored item with only its title and description, leaving artist, album,
 * year and shoutcast fields empty.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476144$18
        implements Runnable {
    final Audio476144 audio;
    final AudioItem item;

    Audio476144$18(Audio476144 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	Audio476144.access$5300(this.audio);
	Audio476144.access$5500(this.audio);
	audio.trackInfoTitle = this.item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = this.item.description;
	Audio476144.access$5100(audio);
	audio.showingTrackInfo = true;
	this.audio.showDialog(2);
    }
}
