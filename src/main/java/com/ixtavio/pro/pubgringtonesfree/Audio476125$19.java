/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476125$19 implements Runnable {
	final Audio476125 owner;

	Audio476125$19(Audio476125 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
