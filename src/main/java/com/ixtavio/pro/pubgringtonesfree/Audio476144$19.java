/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476144$19
        implements Runnable {
    final Audio476144 audio;

    Audio476144$19(final Audio476144 audio) {
	this.audio = audio;
    }

    @Override
    public final void run() {
	this.audio.removeDialog(3);
	Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
