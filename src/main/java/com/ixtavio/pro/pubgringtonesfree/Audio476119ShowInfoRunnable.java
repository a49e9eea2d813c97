/*
 * Sets the activity's track-info fields from the item's title and description alone, with artist,
 * album, year and Shoutcast blank, then marks info as showing, refreshes the extra-meta adapter
 * and opens dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476119ShowInfoRunnable implements Runnable
{
 final AudioItem item;
 final Audio476119 activity;
 Audio476119ShowInfoRunnable(Audio476119 activity, AudioItem item)
 {
  this.activity=activity;
  this.item=item;
 }
 @Override public void run()
 {
  activity.removeDialog(3);
  activity.truncateExtraMetaMap();
  activity.trackInfoTitle=item.title;
  activity.trackInfoArtist="";
  activity.trackInfoAlbum="";
  activity.trackInfoYear="";
  activity.trackInfoShoutcast="";
  activity.trackInfoDescription=item.description;
  activity.sortExtraMetaMap();
  activity.showingTrackInfo=true;
  activity.updateExtraMetaMapAdapter();
  activity.showDialog(2);
 }
}
