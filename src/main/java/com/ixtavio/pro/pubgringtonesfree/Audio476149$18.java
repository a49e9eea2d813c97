/*
 * Closes dialog 3, stops the spinner and opens dialog 2 showing only the item's title and
 * description, with every other track info field left blank.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476149$18
  implements Runnable
{
  final Audio476149 audio;
  final AudioItem item;

  Audio476149$18(Audio476149 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    
    this.audio.stopRefreshSpinner();
    
    // The reset comes before the fields are set here, the reverse of the order used for a loaded
    // result.
    this.audio.resetTrackInfoState();
    
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    this.audio.updateTrackInfoView();
    
    this.audio.trackInfoShowing = true;
    
    this.audio.showDialog(2);
  }
}
