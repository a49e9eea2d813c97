/*
 * Relays Shoutcast metadata for one audio item to its activity; an error with code -3 or -1 stores
 * the response text in the activity's lastHtml, and any other error code is ignored.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476118DataListener implements HtmlTrackInfoLoader.DataListener
{
 final AudioItem item;
 final Audio476118 activity;
 Audio476118DataListener(Audio476118 activity, AudioItem item)
 {
  this.activity=activity;
  this.item=item;
 }
 @Override public void onShoutcastMetadata(ShoutcastMetadata metadata)
 {
  activity.handleShoutcastMetadata(item, metadata);
 }
 @Override public void onError(String response,int responseCode)
 {
  if( responseCode==-3||
    responseCode==-1)
  {
   activity.lastHtml=response;
  }
 }
}
