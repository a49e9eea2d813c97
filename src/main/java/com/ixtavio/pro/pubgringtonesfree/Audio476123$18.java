/*
 * Shows the track info dialog for one AudioItem with only its title and description, with the
 * artist, album, year and Shoutcast fields emptied.
 */
package com.ixtavio.pro.pubgringtonesfree;

/** Shows the track info dialog without tag information. */
final class Audio476123$18 implements Runnable {
    final Audio476123 owner;
    final AudioItem item;
    
    Audio476123$18(Audio476123 audio476123, AudioItem d) {
        owner = audio476123;
        item = d;
    }

    @Override
    public final void run() {
       owner.removeDialog(3);
       owner.stopStatusBlink();
       // Unlike the tag listener, the refresh animation starts here before any field is set.
       owner.startRefreshAnimation();
       
       owner.trackInfoTitle = item.title;
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       
       owner.refreshTrackInfoViews();
       owner.showingTrackInfo = true;
       owner.showDialog(2);
    }
}
