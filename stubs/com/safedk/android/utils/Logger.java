/*
 * Stand-in for SafeDK's logger, which the SafeDK build step brings: writes to android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String _message) {
        Log.d("SafeDK", _message);
    }
}
