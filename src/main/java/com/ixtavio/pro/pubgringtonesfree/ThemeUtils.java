/*
 * Reads colours from a theme, either the context's own or one built from a style resource. Every
 * read goes through a TypedArray that falls back to opaque white when the attribute is unset.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and theme references from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns 0 when the theme does not define attr; with resolveRefs true, a reference is
        // followed to the resource it finally names.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme themeFor(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Passing true lets the style override any attribute the new theme already holds.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int readColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour: the shade that an indicator that is off takes beside color. */
    public static int contrastColor(Resources.Theme theme, int color) {
        int secondary = readColor(theme, android.R.attr.textColorSecondary);
        // When the secondary colour equals color, the fallback keeps color's RGB at half alpha:
        // 0xff336699 becomes 0x80336699.
        return secondary != color ? secondary : (color & 0x00ffffff) | 0x80000000;
    }

    public static int resolveColor(Context context, int attr) {
        return readColor(context.getTheme(), attr);
    }

    private static int readColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0xffffffff);
        // The TypedArray is recycled only after the colour has been read from it.
        a.recycle();
        return color;
    }
}
