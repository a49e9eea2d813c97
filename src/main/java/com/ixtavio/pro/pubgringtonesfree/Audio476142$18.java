/*
 * Shows track info using only the item's title and description, blanking artist, album, year and
 * shoutcast, then opens dialog 2 after closing dialog 3.
 */
package com.ixtavio.pro.pubgringtonesfree;

/**
 * Shows the track info without any details
 */
final class Audio476142$18 implements Runnable {

    Audio476142$18(Audio476142 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.showRefreshProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio476142 audio;
    final AudioItem item;
}
