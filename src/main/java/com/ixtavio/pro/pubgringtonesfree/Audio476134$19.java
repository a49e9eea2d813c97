/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message when track
 * info cannot be obtained.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.widget.Toast;

final class Audio476134$19
implements Runnable
{
    final Audio476134 owner;

    Audio476134$19(Audio476134 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
