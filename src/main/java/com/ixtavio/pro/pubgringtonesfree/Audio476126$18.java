/*
 * Shows the track info dialog for an AudioItem using only its title and description, with artist,
 * album, year and Shoutcast left empty.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476126$18 implements Runnable
{
  final Audio476126 owner;
  final AudioItem item;

  Audio476126$18(Audio476126 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopTimeBlink();
    Audio476126.updateRefreshAction(owner);
    // Every field is overwritten so nothing from an earlier lookup remains shown.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
