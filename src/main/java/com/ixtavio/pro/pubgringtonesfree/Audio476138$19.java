/*
 * Runnable for a failed track info lookup: it closes the loading dialog and shows a long toast,
 * leaving the track info fields alone and not opening dialog 2.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476138$19 implements Runnable   {

	final Audio476138 audio;
	
	// ----------------------------------------------------------------
	
	Audio476138$19(Audio476138 audio) {
		this.audio = audio;
	}
	
	// ----------------------------------------------------------------
	
	@Override
	public final void run() {
		// Cancel the loading dialog and show the Toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	

}
