/*
 * Listener for one audio item: a chosen metadata entry shows that item's track info, and some
 * dialog buttons keep the dialog's html on the owner.
 */
package com.ixtavio.pro.pubgringtonesfree;

final class Audio476149$16
  implements HtmlTrackInfoLoader.DataListener
{
  final Audio476149 audio;
  final AudioItem item;

  Audio476149$16(Audio476149 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onSelectionMade(ShoutcastMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onDialogButton(String html, int button)
  {
    // Codes -1 and -3 store the html; -4 and every other code do nothing.
    switch (button)
    {
    case -4: 
    default: 
      return;
    case -3: 
    case -1: 
      this.audio.lastHtml = html;
      
      return;
    }
  }
}
