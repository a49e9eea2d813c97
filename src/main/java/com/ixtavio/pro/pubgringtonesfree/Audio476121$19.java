/*
 * Reports a failed track-info lookup by closing dialog 3 and showing a long toast.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476121$19 implements Runnable {
    final Audio476121 outer;

    Audio476121$19(Audio476121 audio476121) {
        outer = audio476121;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Shown after dialog 3 is removed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
