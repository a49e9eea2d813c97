/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and Shoutcast empty; unlike Audio476128$17, resetTrackInfoState runs before the
 * fields are filled.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476128$18 implements Runnable {
    final Audio476128 owner;
    final AudioItem item;

    Audio476128$18(Audio476128 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run () {
        owner.removeDialog(3);
        Audio476128.clearTrackInfo(owner);
        Audio476128.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio476128.fillTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
