/*
 * A Runnable that closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476131$19
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio476131 audio;

	Audio476131$19(Audio476131 audio1) {
		audio = audio1;
	}
}
