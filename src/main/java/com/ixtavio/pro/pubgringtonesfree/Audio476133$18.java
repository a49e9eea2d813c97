/*
 * Fills the track info fields for one AudioItem when there is no TrackInfo: only the item's title
 * and description are shown, while artist, album, year and Shoutcast are left empty. Dialog 3 is
 * removed, showingTrackInfo is set and dialog 2 is shown.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476133$18 implements Runnable {

    Audio476133$18(final Audio476133 this$0, final AudioItem item) {
        this.audio = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio476133.access$5300(this.audio);
        Audio476133.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio476133.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio476133 audio;
    final AudioItem item;
}
