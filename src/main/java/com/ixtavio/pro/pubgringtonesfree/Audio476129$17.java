/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills the activity's track-info
 * fields from the item and the given TrackInfo, marks track info as showing, then shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476129$17 implements TrackInfoListener {
    final Audio476129 outer;
    final AudioItem item;

    Audio476129$17(Audio476129 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio476129.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year; the title and description always come
        // from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio476129.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio476129.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
