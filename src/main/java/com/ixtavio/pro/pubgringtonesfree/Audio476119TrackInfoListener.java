/*
 * Copies a track-info lookup result for one item into the activity's track-info fields, in the
 * same order as the show-info runnable: remove dialog 3, truncate and sort the extra-meta map,
 * refresh its adapter, open dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476119TrackInfoListener implements TrackInfoListener
{
 final AudioItem item;
 final Audio476119 activity;
 Audio476119TrackInfoListener(Audio476119 activity, AudioItem item)
 {
  this.activity=activity;
  this.item=item;
 }
 @Override public void onTrackInfo(TrackInfo trackInfo)
 {
  activity.removeDialog(3);
  activity.truncateExtraMetaMap();
  activity.trackInfoTitle=item.title;
  // With a null result the dialog still opens, showing artist, album and year as empty strings
  // instead of null.
  if(trackInfo!=null)
  {
   activity.trackInfoArtist=trackInfo.artist;
   activity.trackInfoAlbum=trackInfo.album;
   activity.trackInfoYear=trackInfo.year;
  }
  else
  {
   activity.trackInfoArtist="";
   activity.trackInfoAlbum="";
   activity.trackInfoYear="";
  }
  activity.trackInfoShoutcast="";
  activity.trackInfoDescription=item.description;
  activity.sortExtraMetaMap();
  activity.showingTrackInfo=true;
  activity.updateExtraMetaMapAdapter();
  activity.showDialog(2);
 }
}
