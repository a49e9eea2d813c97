/*
 * Reads the player type, stored as an enum name, from a named preferences file. With nothing
 * stored it defaults to STREAM, and a stored name that isn't a PlayerType constant makes valueOf
 * throw.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.Context;

/** The player settings that the screens read from the app's preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.AudioActivity", 0)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
