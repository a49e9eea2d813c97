/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast; 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476137$19 implements Runnable {
    final Audio476137 activity;

    Audio476137$19(Audio476137 audio476137) {
        activity = audio476137;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
