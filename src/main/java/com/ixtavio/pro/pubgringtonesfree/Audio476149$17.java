/*
 * Closes dialog 3 and stops the spinner, fills the owner's track info fields from the loaded
 * result plus the item's own title and description, then refreshes the view and opens dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476149$17
  implements TrackInfoListener
{
  final Audio476149 audio;
  final AudioItem item;

  Audio476149$17(Audio476149 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    
    this.audio.stopRefreshSpinner();
    
    this.audio.trackInfoTitle = this.item.title;
    
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // instead of null.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    this.audio.updateTrackInfoView();
    
    this.audio.trackInfoShowing = true;
    
    this.audio.resetTrackInfoState();
    this.audio.showDialog(2);
  }
}
