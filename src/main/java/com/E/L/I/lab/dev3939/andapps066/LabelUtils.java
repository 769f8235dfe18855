package com.E.L.I.lab.dev3939.andapps066;

import android.content.Context;

/**
 * The application's label, used as the share text when no track is named.
 */
public final class LabelUtils {
    private LabelUtils() {
    }

    public static int getDefaultLabelId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context ctx, int labelId) {
        // A positive id is a string resource; 0 means no label resource, so the package manager's
        // label is used.
        if (labelId > 0) {
            return ctx.getString(labelId);
        }
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
