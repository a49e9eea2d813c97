/*
 * Receives track info for one item and fills the owner's track-info fields, with empty artist,
 * album and year when info is null, then shows the dialog.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476128$17 implements TrackInfoListener {
    final Audio476128 owner;
    final AudioItem item;

    Audio476128$17(Audio476128 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first, and the fields and views are filled before dialog 2 is shown,
        // so it opens with the new values.
        owner.removeDialog(3);
        Audio476128.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio476128.fillTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio476128.resetTrackInfoState(owner);
        owner.showDialog(2);
    }
}
