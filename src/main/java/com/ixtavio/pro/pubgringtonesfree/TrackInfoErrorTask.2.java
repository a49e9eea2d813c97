/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio476148 activity;

	TrackInfoErrorTask(Audio476148 activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
