package com.ixtavio.pro.pubgringtonesfree;

/**
 * Handles the server response
 */
final class Audio476142$16 implements HtmlTrackInfoLoader.DataListener {

    Audio476142$16(Audio476142 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata paramItunesTrackInfo) {
        Audio476142.showTrackInfo(audio, item, paramItunesTrackInfo);
    }

    @Override
    public final void onResult(String html, int status) {
        // Only statuses -3 and -1 store the html in lastHtml. Any other status leaves the previous
        // value.
        if (status != -3 && status != -1) {
            return;
        }
        audio.lastHtml = html;
    }

    final Audio476142 audio;
    final AudioItem item;
}
