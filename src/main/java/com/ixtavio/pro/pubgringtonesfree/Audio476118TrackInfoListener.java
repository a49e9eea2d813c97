/*
 * Loads a track-info lookup result for one item into the activity's track-info fields, following
 * the same sequence as the show-info runnable: clear dialog 3, truncate and sort the extra-meta
 * map, refresh its adapter, open dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476118TrackInfoListener implements TrackInfoListener
{
 final AudioItem item;
 final Audio476118 activity;
 Audio476118TrackInfoListener(Audio476118 activity, AudioItem item)
 {
  this.activity=activity;
  this.item=item;
 }
 @Override public void onTrackInfo(TrackInfo trackInfo)
 {
  activity.removeDialog(3);
  activity.truncateExtraMetaMap();
  activity.trackInfoTitle=item.title;
  // A null result still opens the dialog, with artist, album and year set to empty strings rather
  // than left null.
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
