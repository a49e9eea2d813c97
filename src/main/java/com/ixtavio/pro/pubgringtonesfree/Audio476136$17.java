/*
 * Callback for a metadata request on an AudioItem that moves all UI work onto the held
 * Audio476136's handler. On success it removes dialog 3, stops the track info request, fills the
 * track info fields and shows dialog 2; title and description always come from the item. An
 * IOException posts Audio476136$19 instead.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.IOException;

final class Audio476136$17 implements MediaMetadataTaskCallback
{
  final Audio476136 activity;
  final AudioItem item;

  Audio476136$17(Audio476136 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataReceived(String title, String artist, String album, String year, String description)
  {
    this.activity.handler.post(() -> {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
    // If even one value is non-null, artist, album and year are copied as received and may each
    // still be null; only when all five are null do they become empty strings.
    if (title != null || artist != null || album != null || year != null || description != null)
    {
      this.activity.trackInfoArtist = artist;
      this.activity.trackInfoAlbum = album;
      this.activity.trackInfoYear = year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoText();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
    });
  }

  @Override
  public final void onIOException(IOException e)
  {
    this.activity.handler.post(new Audio476136$19(this.activity));
  }
}
