/*
 * Fetch callback bound to one activity and audio item: shoutcast details go with that item to
 * access$3300, and fetched text is kept in lastHtml only for result codes -3 and -1.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476137$16 implements HtmlFetchTask.Callback {
    final Audio476137 activity;
    final AudioItem val$audioItem;

    Audio476137$16(Audio476137 audio476137, AudioItem audioitem) {
        activity = audio476137;
        val$audioItem = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Audio476137.access$3300(activity, val$audioItem, shoutcastinfo);
    }

    @Override
    public final void onFetchResult(String s, int i) {
        switch (i) {
            default:
                return;

            case -3:
            case -1:
                activity.lastHtml = s;
                break;
        }
    }
}
