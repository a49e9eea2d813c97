/*
 * Fills the owner's track-info fields when a lookup finishes and then shows dialog 2. The title
 * and description always come from the item; artist, album and year come from the result, or
 * become empty strings when it is null.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476134$17
implements TrackInfoListener
{
    final Audio476134 owner;
    final AudioItem item;

    Audio476134$17(Audio476134 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo resolved)
    {
        // Dialog 3 is removed and the state is reset before the fields are filled, and
        // updateInfoViews runs only after all fields are set.
        owner.removeDialog(3);
        Audio476134.resetInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (resolved != null)
        {
            owner.trackInfoArtist = resolved.artist;
            owner.trackInfoAlbum = resolved.album;
            owner.trackInfoYear = resolved.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio476134.updateInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio476134.clearInfoFlags(owner);
        owner.showDialog(2);
    }
}
