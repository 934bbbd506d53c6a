// Stand-in for the inner growth SDK (not the real SDK): logs errors handed to it.
package com.dorlenex.hygrowingxsdk.utils;

import android.util.Log;

public class HyGrowingXErrorHandler {
    private static final String TAG = "HyGrowingXErrorHandler";

    public static void handler(Throwable e) {
        Log.e(TAG, "growth SDK error", e);
    }
}
