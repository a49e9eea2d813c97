/*
 * Copies received track info into the activity, with the title and description taken from the
 * item, then marks it shown and opens dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio476132 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio476132 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoShown();
        activity.showingTrackInfo = true;
        // Refreshing after every field is set lets the UI show this item's values.
        activity.updateUi();
        activity.showDialog(2);
    }
}
