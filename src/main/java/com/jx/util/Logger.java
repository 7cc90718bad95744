/*
 * Static helper that sends error messages to the Android log under the caller's tag.
 */
package com.jx.util;

import android.util.Log;

/**
 * SDK内部日志.
 */
public final class Logger {

    private Logger() {
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
