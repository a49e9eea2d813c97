package com.ixtavio.pro.pubgringtonesfree;

/**
 * Shows the received track info
 */
final class Audio476142$17 implements TrackInfoListener {

    Audio476142$17(Audio476142 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is closed and the blink stopped before dialog 2 opens.
        audio.removeDialog(3);
        Audio476142.stopTitleBlink(audio);

        audio.trackInfoTitle = item.title;

        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio476142.refreshList(audio);
        audio.showingTrackInfo = true;
        Audio476142.showRefreshProgress(audio);
        audio.showDialog(2);
    }

    final Audio476142 audio;
    final AudioItem item;
}
