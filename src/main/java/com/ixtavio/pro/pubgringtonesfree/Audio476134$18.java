/*
 * Shows dialog 2 for the item without lookup data. It uses the same sequence as the
 * TrackInfoListener above, but clears the flags before the fields are set, and artist, album, year
 * and shoutcast are always empty strings.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476134$18
implements Runnable
{
    final Audio476134 owner;
    final AudioItem item;

    Audio476134$18(Audio476134 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio476134.resetInfoState(owner);
        Audio476134.clearInfoFlags(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio476134.updateInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
