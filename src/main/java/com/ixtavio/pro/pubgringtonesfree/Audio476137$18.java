/*
 * Runnable that shows dialog 2 for one audio item with only its title and description, blanking
 * artist, album, year and shoutcast.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476137$18 implements Runnable {
    final Audio476137 activity;
    final AudioItem val$audioItem;

    Audio476137$18(Audio476137 audio476137, AudioItem audioitem) {
        activity = audio476137;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio476137.access$5300(activity);
        // Unlike the listener, this calls access$5500 before the fields are filled and before
        // showingTrackInfo is set.
        Audio476137.access$5500(activity);
        activity.trackInfoTitle = val$audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$audioItem.description;
        Audio476137.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
