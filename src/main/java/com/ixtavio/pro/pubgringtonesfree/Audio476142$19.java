/*
 * Posted by Audio476142$17 on an IOException: closes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

/**
 * Communication error
 */
final class Audio476142$19 implements Runnable {

	Audio476142$19(Audio476142 audio) {
		this.audio = audio;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast td = Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		td.show();
	}

	final Audio476142 audio;
}
