/*
 * Audio476136$17 posts this runnable to the activity's handler after an IOException, so the
 * failure is reported on that handler's thread.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476136$19 implements Runnable
{
  final Audio476136 activity;

  Audio476136$19(Audio476136 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Removes dialog 3 and then shows a toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
