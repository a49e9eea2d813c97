/*
 * Removes dialog 3 from the given activity and shows a long toast saying that track info could not
 * be retrieved.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476133$19 implements Runnable {

    Audio476133$19(final Audio476133 this$0) {
        this.audio = this$0;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio476133 audio;
}
