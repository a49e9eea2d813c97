/*
 * Handles the HTML fetch result for one item: on success it shows the item's track info from the
 * ShoutcastInfo; for error code -3 or -1 it records the item's URI in the outer lastHtml.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476127$16 implements HtmlFetchTask.ResponseCallback {
    final Audio476127 outer;
    final AudioItem item;

    Audio476127$16(Audio476127 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResponseReady(ShoutcastInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onResponseError(int n) {
        if (n == -3 || n == -1) {
            this.outer.lastHtml = this.item.uri;
        }
    }
}
