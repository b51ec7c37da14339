package com.mb.android.model.extensions;

import java.util.Locale;

public final class StringHelper {

    /**
     * Null equals only null.
     */
    public static boolean EqualsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Position of value in text ignoring case, or -1 when not found or either is null.
     */
    public static int IndexOfIgnoreCase(String text, String value) {
        if (text == null || value == null) {
            return -1;
        }
        return text.toLowerCase(Locale.ROOT).indexOf(value.toLowerCase(Locale.ROOT));
    }
}
