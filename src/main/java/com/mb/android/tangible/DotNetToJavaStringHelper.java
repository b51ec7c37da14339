/*
 * Holds a static check that is true for a null or zero-length string.
 */
package com.mb.android.tangible;

public final class DotNetToJavaStringHelper {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
