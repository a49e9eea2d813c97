/*
 * Runnable that shows dialog 2 with track info built only from the item: it removes dialog 3,
 * stops the request, takes the title and description from the item and empties every other field.
 * Unlike Audio476136$17, it calls prepareTrackInfoDialog before the fields are filled.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476136$18 implements Runnable
{
  final Audio476136 activity;
  final AudioItem item;

  Audio476136$18(Audio476136 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoText();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
