/*
 * Static helpers that resolve fallback values from a context: the theme's primary text colour and
 * the application label.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.Context;

/** App-wide values the screens fall back on. */
public final class AppResources {
    private AppResources() {
    }

    /** The app's default text colour. */
    public static int resolveDefault(Context context) {
        // Reads textColorPrimary from the context's theme; Audio476121 uses it to replace its
        // unresolved defaultColor marker.
        return ThemeUtils.resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The app's label, which shares stand for when there is no track to name. */
    public static String getLabel(Context context, int color) {
        // The label is loaded from the application info through the package manager, so it follows
        // the manifest label and the current locale.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
