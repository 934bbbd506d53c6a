// Stand-in for the PAP ad-conversion SDK (not the real SDK).
// init records the app id in SharedPreferences "pap"; events are queued there by
// PAPActionHelper and never sent anywhere.
package com.xunmeng.pap.action;

import android.content.Context;
import android.util.Log;

public class PAPAction {
    static final String TAG = "PAPStub";
    static final String PREFS = "pap";

    // Application context kept after init; null means not initialised.
    private static Context sContext;

    private PAPAction() {
    }

    public static void init(Context context, String appId, String appSecret) {
        if (context == null) {
            Log.w(TAG, "init ignored: no context");
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (PAPAction.class) {
            sContext = app;
            // The secret is not persisted.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("appId", appId)
                    .apply();
        }
        Log.i(TAG, "init appId=" + appId + " secret " + (appSecret == null || appSecret.length() == 0 ? "missing" : "set"));
    }

    static synchronized Context initedContext() {
        return sContext;
    }
}
