/*
 * Static ad hooks with empty bodies.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service: it loads no ad and leaves the ad layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
