/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast on the
 * Audio476129 activity.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476129$19 implements Runnable {
    final Audio476129 outer;

    Audio476129$19(Audio476129 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
