/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info
 * message; nothing else in the activity changes.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476119ErrorRunnable implements Runnable
{
 final Audio476119 activity;
 Audio476119ErrorRunnable(Audio476119 activity)
 {
  this.activity=activity;
 }
 @Override public void run()
 {
  activity.removeDialog(3);
  Toast.makeText(activity,com.ixtavio.pro.pubgringtonesfree.R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
 }
}
