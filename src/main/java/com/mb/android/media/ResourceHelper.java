package com.mb.android.media;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceHelper {

    /**
     * Reads a colour attribute from the application's theme (a service's own context has no app
     * theme), or gives defaultColor when the theme does not set it.
     */
    public static int getThemeColor(Context context, int attribute, int defaultColor) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(context.getApplicationInfo().theme, true);
        TypedArray array = theme.obtainStyledAttributes(new int[]{attribute});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
