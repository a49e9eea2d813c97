package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

/*
 * shows that the track info could not be loaded
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio476132 activity;

    TrackInfoErrorRunnable(Audio476132 activity2) {
        this.activity = activity2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Removes dialog 3 like the success paths, but shows a long toast instead of dialog 2.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
