/*
 * Runnable posted after a metadata IOException: it drops the progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476122$19 implements Runnable {
    final Audio476122 audio;
	
	Audio476122$19(Audio476122 audio) { this.audio = audio; }
	
    @Override
    public final void run() {
		// dialog 3 is the fetch progress
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
