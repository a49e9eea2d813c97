/*
 * Fills the owner's track info fields from one AudioItem and the fetched tags, then refreshes the
 * views and swaps dialog 3 for dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

/** Shows the fetched tag information of a track. */
final class Audio476123$17 implements TrackInfoListener {
    final Audio476123 owner;
    final AudioItem item;
    
    Audio476123$17(Audio476123 audio476123, AudioItem d) {
        owner = audio476123;
        item = d;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
       owner.removeDialog(3);
       owner.stopStatusBlink();
       // Copy the tag information of the track and show it.
       owner.trackInfoTitle = item.title;
       if (info != null) {
          owner.trackInfoArtist = info.artist;
          owner.trackInfoAlbum = info.album;
          owner.trackInfoYear = info.year;
       }
       else {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
       }
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       
       // Views are refreshed only once every field is set.
       owner.refreshTrackInfoViews();
       owner.showingTrackInfo = true;
       owner.startRefreshAnimation();
       owner.showDialog(2);
    }
}
