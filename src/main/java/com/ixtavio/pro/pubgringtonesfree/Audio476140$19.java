/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476140$19 implements Runnable
{
	final Audio476140 this$0;
	Audio476140$19( Audio476140 activity )
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
	}
}
