/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476126$19
  implements Runnable
{
  final Audio476126 owner;

  Audio476126$19(Audio476126 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
