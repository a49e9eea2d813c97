/*
 * Listener bound to one Audio476129 activity and one AudioItem: it passes Shoutcast metadata with
 * the item to Audio476129.access$3300, and stores the HTML only for result codes -3 or -1.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476129$16 implements HtmlTrackInfoLoader.DataListener {
    final Audio476129 outer;
    final AudioItem item;

    Audio476129$16(Audio476129 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastMetadata metadata) {
        Audio476129.access$3300(this.outer, this.item, metadata);
    }

    @Override
    public final void onHtmlResult(String html, int resultCode) {
        if ((resultCode == -3) || (resultCode == -1))
            this.outer.lastHtmlResult = html;
    }
}
