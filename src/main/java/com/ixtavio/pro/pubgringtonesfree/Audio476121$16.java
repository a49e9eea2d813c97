/*
 * Passes the result of an HTML fetch for one item back to Audio476121: a response shows its track
 * info, while error codes -1 and -3 store the item's uri in lastBadHtml.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476121$16 implements HtmlFetchTask.ResponseCallback {
    final Audio476121 outer;
    final AudioItem item;

    Audio476121$16(Audio476121 audio476121, AudioItem audioitem) {
        outer = audio476121;
        item = audioitem;
    }

    @Override
    public final void onResponseReady(ShoutcastInfo shoutcastmetadata) {
        outer.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onResponseError(int errorCode) {
        switch (errorCode) {
            default:
                break;

            // Only these two codes record the uri; every other code is ignored.
            case -1: 
            case -3: 
                outer.lastBadHtml = item.uri;
                break;
        }
    }
}
