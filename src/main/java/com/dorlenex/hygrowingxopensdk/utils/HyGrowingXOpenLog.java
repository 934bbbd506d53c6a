/*
 * Wraps android.util.Log behind one static threshold. Each method prints only when the configured
 * maximum is at least its own level, and the default of DebugLevel lets all four print.
 */
package com.dorlenex.hygrowingxopensdk.utils;

import android.util.Log;

public class HyGrowingXOpenLog {

    public final static int NoticeLevel = 1;
    public final static int FatalLevel = 2;
    public final static int WarningLevel = 3;
    public final static int DebugLevel = 4;

    private static int mMaxLogLevel = DebugLevel;

    /**
     * One static value governs every caller in the process. For example, 3 keeps Notice, Fatal and
     * Warn and drops Debug, while 0 or below silences everything.
     */
    public static void setMaxLogLevel(int maxLogLevel) {
        mMaxLogLevel = maxLogLevel;
    }

    public static void Debug(String tag, String msg) {

        if (mMaxLogLevel >= DebugLevel) {
            Log.d(tag, msg);
        }
    }

    public static void Notice(String tag, String msg) {

        if (mMaxLogLevel >= NoticeLevel) {
            Log.i(tag, msg);
        }

    }

    public static void Warn(String tag, String msg) {

        if (mMaxLogLevel >= WarningLevel) {
            Log.w(tag, msg);
        }

    }

    public static void Fatal(String tag, String msg) {
        if (mMaxLogLevel >= FatalLevel) {
            Log.e(tag, msg);
        }
    }

}
