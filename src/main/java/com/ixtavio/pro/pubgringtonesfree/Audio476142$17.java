/*
 * Receives media metadata for an item and posts the UI update to audio.handler, which closes
 * dialog 3, stops the title blink, fills the track info fields, refreshes the list and opens
 * dialog 2. An IOException instead posts Audio476142$19.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

/**
 * Shows the received track info
 */
final class Audio476142$17 implements MediaMetadataTaskCallback {

    Audio476142$17(Audio476142 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(String title, String artist, String album, String year, String description) {
        audio.handler.post(() -> {
        audio.removeDialog(3);
        audio.stopTitleBlink();

        audio.trackInfoTitle = item.title;

        // If all five values are null the fields become empty strings; if any one is set, the
        // three are copied unchanged and may still be null.
        if (title != null || artist != null || album != null || year != null || description != null) {
            audio.trackInfoArtist = artist;
            audio.trackInfoAlbum = album;
            audio.trackInfoYear = year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showRefreshProgress();
        audio.showDialog(2);
        });
    }

    @Override
    public final void onIOException(IOException e) {
        audio.handler.post(new Audio476142$19(audio));
    }

    final Audio476142 audio;
    final AudioItem item;
}
