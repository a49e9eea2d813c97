package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476127$19 implements Runnable {
    final Audio476127 this$0;

    Audio476127$19(Audio476127 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Dismiss dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
