/*
 * Removes dialog 3 and tells the user with a toast that the track info could not be fetched.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476120$19 implements Runnable {
    
    final /* synthetic */ Audio476120 activity;
    
    Audio476120$19(final Audio476120 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The 1 passed to makeText equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
