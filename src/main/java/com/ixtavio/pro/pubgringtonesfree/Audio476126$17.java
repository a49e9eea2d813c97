/*
 * Fills the activity's track info fields for one AudioItem from a TrackInfo result, then refreshes
 * the views and shows dialog 2 after removing dialog 3.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476126$17 implements TrackInfoListener {

    final Audio476126 owner;
    final AudioItem item;

    Audio476126$17(Audio476126 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo artistInfo) {
        owner.removeDialog(3);
        owner.stopTimeBlink();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (artistInfo != null) {
            owner.trackInfoArtist = artistInfo.artist;
            owner.trackInfoAlbum = artistInfo.album;
            owner.trackInfoYear = artistInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, so no earlier value stays in the
        // dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        Audio476126.updateRefreshAction(owner);
        owner.showDialog(2);
    }
}
