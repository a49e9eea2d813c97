/*
 * Shows the track info dialog for an item without any looked-up details. The title and description
 * come from the item, while artist, album, year and shoutcast are cleared before dialog 2 is
 * shown.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476117$18 implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.showHeaderIcon();
        this$0.showHeader();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.enableHeaderArt();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final com.ixtavio.pro.pubgringtonesfree.Audio476117 this$0;

    final AudioItem val$item;

    Audio476117$18(com.ixtavio.pro.pubgringtonesfree.Audio476117 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
