/*
 * Track-info listener for one audio item: it closes dialog 3, fills the activity's trackInfo
 * fields from the item and the lookup result, then shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476137$17 implements TrackInfoListener {
    final Audio476137 activity;
    final AudioItem val$audioItem;

    Audio476137$17(Audio476137 audio476137, AudioItem audioitem) {
        activity = audio476137;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio476137.access$5300(activity);
        activity.trackInfoTitle = val$audioItem.title;
        // A null result sets artist, album and year to empty strings, so none of them is left
        // null.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$audioItem.description;
        // access$5100 runs after every field is set, and access$5500 only after showingTrackInfo
        // is true.
        Audio476137.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio476137.access$5500(activity);
        activity.showDialog(2);
    }
}
