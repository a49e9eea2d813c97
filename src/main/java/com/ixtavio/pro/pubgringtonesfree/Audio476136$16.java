package com.ixtavio.pro.pubgringtonesfree;

final class Audio476136$16 implements HtmlTrackInfoLoader.DataListener
{
  final Audio476136 activity;
  final AudioItem item;

  Audio476136$16(Audio476136 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFetchStatus(String url, int code)
  {
    // Only codes -3 and -1 record the URL in lastFetchedUrl. Any other code leaves it unchanged.
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastFetchedUrl = url;
  }

  @Override
  public final void onDataLoaded(ShoutcastMetadata metadata)
  {
    this.activity.showTrackMetadata(this.item, metadata);
  }
}
