/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text, using the owner
 * as the toast's Context.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio476141 owner;
	
	TrackInfoErrorTask(Audio476141 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dismiss the progress dialog.
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
