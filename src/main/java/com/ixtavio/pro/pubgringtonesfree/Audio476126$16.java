/*
 * Passes HtmlTrackInfoLoader results back to Audio476126: loaded metadata opens the track info
 * dialog for the stored item, and some errors keep the HTML.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476126$16 implements HtmlTrackInfoLoader.DataListener {
    final Audio476126 owner;
    final AudioItem item;

    Audio476126$16(Audio476126 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        Audio476126.showTrackInfoDialog(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastErrorHtml; any other code is ignored.
        if ((code == -3) || (code == -1)) {
            owner.lastErrorHtml = html;
        }
    }
}
