/*
 * Callback for an HTML fetch that hands successful ShoutcastInfo to showTrackInfo and, only for
 * error status -3 or -1, stores the item's uri in lastHtml; every other status is ignored.
 */
package com.ixtavio.pro.pubgringtonesfree;

/**
 * Handles the server response
 */
final class Audio476142$16 implements HtmlFetchTask.ResponseCallback {

    Audio476142$16(Audio476142 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResponseReady(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onResponseError(int status) {
        if (status != -3 && status != -1) {
            return;
        }
        audio.lastHtml = item.uri;
    }

    final Audio476142 audio;
    final AudioItem item;
}
