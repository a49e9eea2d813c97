/*
 * Fills the track info fields of Audio476144 from a loaded TrackInfo, blanking artist, album and
 * year when it is null, then replaces dialog 3 with dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476144$17
        implements TrackInfoListener {

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
	this.audio.removeDialog(3);
	Audio476144.access$5300(this.audio);
	// Title and description always come from the stored AudioItem, whether or not trackInfo was
	// loaded.
	this.audio.trackInfoTitle = this.item.title;
	if (trackInfo != null) {
	    this.audio.trackInfoArtist = trackInfo.artist;
	    this.audio.trackInfoAlbum = trackInfo.album;
	    this.audio.trackInfoYear = trackInfo.year;
	} else {
	    this.audio.trackInfoArtist = "";
	    this.audio.trackInfoAlbum = "";
	    this.audio.trackInfoYear = "";
	}
	this.audio.trackInfoShoutcast = "";
	this.audio.trackInfoDescription = this.item.description;
	Audio476144.access$5100(this.audio);
	this.audio.showingTrackInfo = true;
	Audio476144.access$5500(this.audio);
	this.audio.showDialog(2);
    }

    final Audio476144 audio;
    final AudioItem item;

    Audio476144$17(Audio476144 audio, AudioItem audioItem) {
	this.audio = audio;
	this.item = audioItem;
    }
}
