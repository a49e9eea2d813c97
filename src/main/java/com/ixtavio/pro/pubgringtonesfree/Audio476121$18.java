/*
 * Shows track info for one item without metadata: title and description come from the item, every
 * other field is blank, and dialog 2 replaces dialog 3.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476121$18 implements Runnable {
    final Audio476121 outer;
    final AudioItem item;

    Audio476121$18(Audio476121 audio476121, AudioItem audioitem) {
        outer = audio476121;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.showHeaderIcon();
        // Here the header is shown before the fields are set, unlike the metadata path in
        // Audio476121$17.
        outer.showHeader();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.enableHeaderArt();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
