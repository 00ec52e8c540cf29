/*
 * Stand-in for the LogUtils class of a utility library fork (not served): debug logging of any
 * values, joined with spaces, through android.util.Log under the tag "LogUtils".
 */
package com.blankj.molihuan.utilcode.util;

import android.util.Log;

public final class LogUtils {
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void d(Object... contents) {
        StringBuilder message = new StringBuilder();
        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                if (i > 0) {
                    message.append(' ');
                }
                message.append(contents[i]);
            }
        }
        Log.d(TAG, message.toString());
    }
}
