package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476143$19 implements Runnable {
	final Audio476143 this$0;

	Audio476143$19(Audio476143 audio) {
		this$0 = audio;
	}

	// close the loading dialog and tell the user the info couldn't be found
	@Override
	public final void run() {
		// Only dismisses dialog 3; no fields change and dialog 2 is not shown.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
