package com.evtenia.speed;

import android.util.Log;

/**
 * Log of the proxy library, written to the Android log.
 */
class PZLog {

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
