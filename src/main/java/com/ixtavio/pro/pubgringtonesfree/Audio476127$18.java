/*
 * Shows the track-info dialog for an item using no fetched metadata: it removes dialog 3, shows
 * the header, takes the title and description from the item, blanks the artist, album, year and
 * shoutcast fields, and then shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476127$18 implements Runnable {
    final Audio476127 outer;
    final AudioItem item;

    Audio476127$18(Audio476127 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.showHeaderIcon();
        this.outer.showHeader();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.enableHeaderArt();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
