package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

final class Audio476127$17 implements MediaMetadataTaskCallback {
    final Audio476127 this$0;
    final AudioItem val$currentItem;

    Audio476127$17(Audio476127 audio, AudioItem item) {
        this$0 = audio;
        val$currentItem = item;
    }

    @Override
    public final void onMetadataReceived(final String title, final String artist, final String album, final String year, final String description) {
        this.this$0.handler.post(() -> {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.showHeaderIcon();
        // The title and description always come from the captured item, not from the metadata.
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        if (artist != null || album != null || year != null) {
            this.this$0.trackInfoArtist = artist;
            this.this$0.trackInfoAlbum = album;
            this.this$0.trackInfoYear = year;
        } else {
            // With no metadata at all, the fields are blanked so values from an earlier item do not
            // show.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        this.this$0.enableHeaderArt();
        // Set before showDialog so the dialog sees the track info state.
        this.this$0.showingTrackInfo = true;
        this.this$0.showHeader();
        this.this$0.showDialog(2);
        });
    }

    @Override
    public final void onIOException(IOException e) {
        this.this$0.handler.post(new Audio476127$19(this.this$0));
    }
}
