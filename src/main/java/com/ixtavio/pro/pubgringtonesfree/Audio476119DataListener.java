/*
 * Relays Shoutcast metadata for one audio item to its activity; an error with code -3 or -1 saves
 * the response text in the activity's lastHtml, while other error codes are dropped.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476119DataListener implements HtmlTrackInfoLoader.DataListener
{
 final AudioItem item;
 final Audio476119 activity;
 Audio476119DataListener(Audio476119 activity, AudioItem item)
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
