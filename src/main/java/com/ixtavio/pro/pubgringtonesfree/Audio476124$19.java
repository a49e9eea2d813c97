/*
 * Posted after a metadata IOException: removes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476124$19 implements Runnable
{
	final Audio476124 outer;
	
	Audio476124$19(Audio476124 outer)
	{
		super();
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
