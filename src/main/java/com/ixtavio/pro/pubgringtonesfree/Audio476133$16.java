/*
 * Callback tied to one AudioItem for an HtmlFetchTask: fetched info is passed with that item to
 * Audio476133.access$3300, and for result codes -3 or -1 the raw HTML is kept in lastHtml.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476133$16 implements HtmlFetchTask.Callback {

    Audio476133$16(final Audio476133 this$0, final AudioItem item) {
        this.audio = this$0;
        this.item = item;
    }

    @Override
    public final void onInfoFetched(ShoutcastInfo info) {
        Audio476133.access$3300(this.audio, this.item, info);
    }

    @Override
    public final void onFetchResult(String html, int result) {
        if (result == -3 || result == -1) {
            this.audio.lastHtml = html;
        }
    }

    final Audio476133 audio;
    final AudioItem item;
}
