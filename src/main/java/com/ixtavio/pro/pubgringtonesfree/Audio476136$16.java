/*
 * Callback for an HtmlFetchTask on an AudioItem: ready metadata goes to the held Audio476136's
 * showTrackMetadata, error codes -3 and -1 record the item's uri as lastFetchedUrl, and any other
 * code is ignored.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476136$16 implements HtmlFetchTask.ResponseCallback
{
  final Audio476136 activity;
  final AudioItem item;

  Audio476136$16(Audio476136 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResponseError(int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastFetchedUrl = this.item.uri;
  }

  @Override
  public final void onResponseReady(ShoutcastInfo metadata)
  {
    this.activity.showTrackMetadata(this.item, metadata);
  }
}
