package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

final class Audio476127$17 implements MediaMetadataTaskCallback {
    final Audio476127 outer;
    final AudioItem item;

    Audio476127$17(Audio476127 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
        this.outer.handler.post(() -> {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.showHeaderIcon();
        // The title and description always come from the captured item, not from the metadata.
        this.outer.trackInfoTitle = this.item.title;
        if (artist != null || album != null || year != null) {
            this.outer.trackInfoArtist = artist;
            this.outer.trackInfoAlbum = album;
            this.outer.trackInfoYear = year;
        } else {
            // With no metadata at all, the fields are blanked so values from an earlier item do not
            // show.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.enableHeaderArt();
        // Set before showDialog so the dialog sees the track info state.
        this.outer.showingTrackInfo = true;
        this.outer.showHeader();
        this.outer.showDialog(2);
        });
    }

    @Override
    public final void onIOException(IOException e) {
        this.outer.handler.post(new Audio476127$19(this.outer));
    }
}
