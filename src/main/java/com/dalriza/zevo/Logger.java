package com.dalriza.zevo;

import android.util.Log;

/**
 * Logs to logcat and to the dated log file that MainActivity.createZevoLogs writes.
 */
public class Logger {

    public static void i(String tag, String message) {
        Log.i(tag, message);
        MainActivity.createZevoLogs(message);
    }
}
