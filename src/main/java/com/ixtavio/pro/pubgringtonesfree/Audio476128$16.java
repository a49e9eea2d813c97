/*
 * Listener for a track-info dialog tied to one owner and item: a neutral or positive button keeps
 * the dialog's html in owner.lastHtml, and Shoutcast metadata goes to owner.showTrackInfo for the
 * same item.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.DialogInterface;

final class Audio476128$16 implements HtmlTrackInfoLoader.DataListener {
    final Audio476128 owner;
    final AudioItem item;

    Audio476128$16(Audio476128 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onDialogButton(String html, int button) {
        if ((button == DialogInterface.BUTTON_NEUTRAL)
                || (button == DialogInterface.BUTTON_POSITIVE)) {
            owner.lastHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastMetadata info) {
        owner.showTrackInfo(item, info);
    }
}
