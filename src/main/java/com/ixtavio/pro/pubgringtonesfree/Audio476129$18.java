/*
 * Shows dialog 2 for one AudioItem without looked-up details: after removing dialog 3, it takes
 * the title and description from the item and blanks the artist, album, year and Shoutcast fields.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476129$18 implements Runnable {
    final Audio476129 outer;
    final AudioItem item;

    Audio476129$18(Audio476129 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio476129.access$5300(this.outer);
        // Unlike Audio476129$17, access$5500 runs here before the fields are set.
        Audio476129.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio476129.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
