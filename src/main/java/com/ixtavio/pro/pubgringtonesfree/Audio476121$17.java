/*
 * Fills Audio476121's track-info fields from fetched metadata for one item and opens dialog 2 in
 * place of dialog 3; an IOException instead posts Audio476121$19.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

final class Audio476121$17 implements MediaMetadataTaskCallback {
    final Audio476121 outer;
    final AudioItem item;

    Audio476121$17(Audio476121 audio476121, AudioItem audioitem) {
        outer = audio476121;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
        // All work is posted to outer.handler, so fields and dialogs change on that handler's
        // thread, not the caller's.
        outer.handler.post(() -> {
        // All-null metadata still opens dialog 2, with empty artist, album and year.
        outer.removeDialog(3);
        outer.showHeaderIcon();
        outer.trackInfoTitle = item.title;
        // If any one of the three is non-null, all are taken as given, so the rest may stay null;
        // for example artist "X" with null album keeps album null.
        if (artist != null || album != null || year != null) {
            outer.trackInfoArtist = artist;
            outer.trackInfoAlbum = album;
            outer.trackInfoYear = year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the metadata.
        outer.trackInfoDescription = item.description;
        outer.enableHeaderArt();
        outer.showingTrackInfo = true;
        outer.showHeader();
        outer.showDialog(2);
        });
    }

    @Override
    public final void onIOException(IOException e) {
        outer.handler.post(new Audio476121$19(outer));
    }
}
