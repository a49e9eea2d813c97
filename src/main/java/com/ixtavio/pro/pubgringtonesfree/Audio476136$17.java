package com.ixtavio.pro.pubgringtonesfree;

final class Audio476136$17 implements TrackInfoListener
{
  final Audio476136 activity;
  final AudioItem item;

  Audio476136$17(Audio476136 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Removes dialog 3 and stops the request before dialog 2 is filled in.
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result blanks artist, album and year so values from an earlier track are not shown.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoText();
    // All fields are set before showDialog(2) so the dialog shows this item.
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
