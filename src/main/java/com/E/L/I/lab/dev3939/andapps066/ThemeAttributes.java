/*
 * Resolves theme attributes to resource ids and colours; createThemedContext wraps a context in a
 * style so the colour getters then read that style's values, such as a toolbar theme's text
 * colours.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme's style and the text colours the control bar takes
 * from it.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * Returns the resolved resource id, or 0 when the theme does not define attr.
     */
    public static int getResourceId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        if (ctx.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context ctx, int styleRes) {
        return new ContextThemeWrapper(ctx, styleRes);
    }

    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context ctx, int attr) {
        return getColor(ctx, attr, Color.TRANSPARENT);
    }

    /**
     * Reads one attribute at index 0 of a single-entry array, returning fallback when it is unset;
     * the TypedArray is recycled in finally even if getColor throws.
     */
    private static int getColor(Context ctx, int attr, int fallback) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
