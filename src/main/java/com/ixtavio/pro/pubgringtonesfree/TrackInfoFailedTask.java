/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio476150 outer;

	TrackInfoFailedTask(Audio476150 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
