package com.ixtavio.pro.pubgringtonesfree;

final class Audio476121$17 implements TrackInfoListener {
    final Audio476121 outer;
    final AudioItem item;

    Audio476121$17(Audio476121 audio476121, AudioItem audioitem) {
        outer = audio476121;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // A null trackinfo still opens dialog 2, with empty artist, album and year.
        outer.removeDialog(3);
        Audio476121.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // Title and description always come from the item, never from trackinfo.
        outer.trackInfoDescription = item.description;
        Audio476121.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio476121.access$5500(outer);
        outer.showDialog(2);
    }
}
