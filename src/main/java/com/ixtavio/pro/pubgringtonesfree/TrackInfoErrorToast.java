/*
 * Runnable that closes dialog 3 on audio476147, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio476147 audio476147;

	TrackInfoErrorToast(Audio476147 audio476147) {
		this.audio476147 = audio476147;
	}

	@Override
	public final void run() {
		audio476147.removeDialog(3);
		Toast.makeText(audio476147, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
