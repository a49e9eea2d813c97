/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast; the 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476149$19
  implements Runnable
{
  final Audio476149 audio;

  Audio476149$19(Audio476149 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
