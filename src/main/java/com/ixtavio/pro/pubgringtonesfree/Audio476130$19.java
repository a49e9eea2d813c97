/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476130$19
	implements Runnable
{
	
	final Audio476130 activity;
	
	Audio476130$19(Audio476130 audio476130)
	{
		activity = audio476130;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
