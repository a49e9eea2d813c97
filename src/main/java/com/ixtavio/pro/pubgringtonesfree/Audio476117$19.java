/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the context.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476117$19 implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final com.ixtavio.pro.pubgringtonesfree.Audio476117 this$0;

    Audio476117$19(com.ixtavio.pro.pubgringtonesfree.Audio476117 audio)
    {
        this$0 = audio;
    }
}
