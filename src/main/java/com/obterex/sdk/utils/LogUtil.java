/*
 * Sends a message to the Android log: LogType e goes to error level, and anything else, null
 * included, goes to debug.
 */
package com.obterex.sdk.utils;

import android.util.Log;

public class LogUtil {
    public enum LogType { d, e }

    public enum NetLogType { rum }

    public static void terminal(LogType logType, NetLogType netLogType, String tag, String message) {
        if (logType == LogType.e) {
            Log.e(tag, message);
        } else {
            Log.d(tag, message);
        }
    }
}
