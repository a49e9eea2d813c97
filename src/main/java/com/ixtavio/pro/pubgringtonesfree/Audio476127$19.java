/*
 * Posted to the outer handler after a metadata read throws an IOException; it drops dialog 3 and
 * shows a long toast saying track info is unavailable.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476127$19 implements Runnable {
    final Audio476127 outer;

    Audio476127$19(Audio476127 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dismiss dialog 3 first.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
