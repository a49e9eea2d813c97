/*
 * Runnable that removes dialog 3 from Audio476146 and shows a long Toast with the
 * unable_to_get_track_info string.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio476146 activity;

	TrackInfoErrorRunnable(Audio476146 anActivity)
	{
		super();
		this.activity = anActivity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast toast = Toast.makeText(TrackInfoErrorRunnable.this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
