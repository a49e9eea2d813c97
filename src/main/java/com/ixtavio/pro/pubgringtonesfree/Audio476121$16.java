package com.ixtavio.pro.pubgringtonesfree;

final class Audio476121$16 implements HtmlTrackInfoLoader.DataListener {
    final Audio476121 outer;
    final AudioItem item;

    Audio476121$16(Audio476121 audio476121, AudioItem audioitem) {
        outer = audio476121;
        item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
        Audio476121.access$3300(outer, item, shoutcastmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -1 and -3 keep the offending text in lastBadHtml. Every other error code is
        // ignored.
        switch (i) {
            default:
                break;

            case -1: 
            case -3: 
                outer.lastBadHtml = s;
                break;
        }
    }
}
