/*
 * Runs when track info for a captured item is ready. It dismisses dialog 3, fills the activity's
 * track info fields from the result and the item, enables header art and marks track info as
 * showing, then shows dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476117$17 implements com.ixtavio.pro.pubgringtonesfree.TrackInfoListener
{

    @Override
    public final void onTrackInfoReady(com.ixtavio.pro.pubgringtonesfree.TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.showHeaderIcon();
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year as empty strings, so only the item's title
        // and description carry over.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.enableHeaderArt();
        this$0.showingTrackInfo = true;
        this$0.showHeader();
        this$0.showDialog(2);
    }

    final com.ixtavio.pro.pubgringtonesfree.Audio476117 this$0;

    final AudioItem val$item;

    Audio476117$17(com.ixtavio.pro.pubgringtonesfree.Audio476117 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
