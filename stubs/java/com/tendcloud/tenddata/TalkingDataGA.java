// Stand-in for the TalkingData game-analytics SDK (not the real SDK).
// It sends nothing: init records the app and channel ids in SharedPreferences "talkingdata",
// and getDeviceId hands out a random id created once per install.
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class TalkingDataGA {
    static final String TAG = "TalkingDataStub";
    static final String PREFS = "talkingdata";

    // Application context kept after init; null means not initialised.
    private static Context sContext;

    private TalkingDataGA() {
    }

    public static void init(Context context, String appId, String channelId) {
        if (context == null) {
            Log.w(TAG, "init ignored: no context");
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (TalkingDataGA.class) {
            sContext = app;
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("appId", appId)
                    .putString("channelId", channelId)
                    .apply();
        }
        Log.i(TAG, "init appId=" + appId + " channelId=" + channelId);
    }

    public static String getDeviceId(Context context) {
        if (context == null) {
            context = sContext;
        }
        if (context == null) {
            Log.w(TAG, "getDeviceId: no context");
            return null;
        }
        synchronized (TalkingDataGA.class) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = sp.getString("deviceId", null);
            if (id == null || id.length() == 0) {
                // Created once, then reused for the life of the install.
                id = UUID.randomUUID().toString();
                sp.edit().putString("deviceId", id).apply();
            }
            return id;
        }
    }

    // Context saved by init, for TDGAAccount.
    static synchronized Context initedContext() {
        return sContext;
    }
}
