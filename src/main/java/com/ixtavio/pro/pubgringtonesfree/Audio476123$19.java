/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class Audio476123$19 implements Runnable {
    final Audio476123 owner;
    
    Audio476123$19(Audio476123 audio476123) {
        owner = audio476123;
    }

    @Override
    public final void run() {
       owner.removeDialog(3);
       Toast t = Toast.makeText(owner,
          R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG);
       t.show();
    }
}
