/*
 * Forwards parsed metadata for one audio item to the activity, and keeps the failing HTML text on
 * the activity when certain error codes arrive.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476120$16 implements HtmlTrackInfoLoader.DataListener {
    
    final /* synthetic */ Audio476120 activity;
    final /* synthetic */ AudioItem audioItem;
    
    Audio476120$16(final Audio476120 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
        Audio476120.access$3300(this.activity, this.audioItem, shoutcastMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Case -3 has an empty body and falls through into case -1, so both codes store
        // lastBadHtml; any other code is ignored.
        switch (code) {
            case -3: {}
            case -1: {
                this.activity.lastBadHtml = lastBadHtml;
            }
        }
    }
}
