// Stand-in for the Shanyan carrier one-key login SDK (not the real SDK).
// The sign-in service is not rebuilt, so this stand-in refuses: init checks its input and
// remembers the context, and openLoginAuth always answers a non-success code with a JSON
// {"message": ...} saying why. Answers are given synchronously on the caller's thread.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;

import org.json.JSONException;
import org.json.JSONObject;

public class OneKeyLoginManager {
    public static final int CODE_SUCCESS = 1000;

    private static final String TAG = "ShanyanStub";
    // Error codes answered by this stand-in.
    private static final int CODE_INIT_BAD_INPUT = 1001;
    private static final int CODE_NOT_INITIALISED = 1002;
    private static final int CODE_NO_SIM = 1003;
    private static final int CODE_SERVICE_UNREACHABLE = 1004;

    private static OneKeyLoginManager sInstance;

    private Context context;
    private String appId;
    private boolean initialised;

    private OneKeyLoginManager() {
    }

    public static synchronized OneKeyLoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new OneKeyLoginManager();
        }
        return sInstance;
    }

    public void init(Context context, String appId, InitListener listener) {
        if (context != null) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }
        int code;
        String message;
        if (context == null) {
            code = CODE_INIT_BAD_INPUT;
            message = "init failed: no context";
        } else if (appId == null || appId.trim().length() == 0) {
            code = CODE_INIT_BAD_INPUT;
            message = "init failed: empty appId";
        } else {
            code = CODE_SUCCESS;
            message = "init ok for appId " + appId;
        }
        initialised = code == CODE_SUCCESS;
        this.appId = initialised ? appId : null;
        Log.i(TAG, "init: " + code + " " + message);
        if (listener != null) {
            listener.getInitStatus(code, result(message));
        }
    }

    public void openLoginAuth(OneKeyLoginListener listener) {
        int code;
        String message;
        if (!initialised || context == null) {
            code = CODE_NOT_INITIALISED;
            message = "not initialised: call init with a valid appId first";
        } else if (!simReady()) {
            code = CODE_NO_SIM;
            message = "no SIM card ready";
        } else {
            code = CODE_SERVICE_UNREACHABLE;
            message = "carrier one-key login service cannot be reached from this stand-in (appId " + appId + ")";
        }
        Log.i(TAG, "openLoginAuth: " + code + " " + message);
        if (listener != null) {
            listener.getOneKeyLoginStatus(code, result(message));
        }
    }

    // Reads the SIM state of the remembered context.
    private boolean simReady() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (RuntimeException e) {
            Log.w(TAG, "SIM state unreadable", e);
            return false;
        }
    }

    private static String result(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("message", message);
        } catch (JSONException e) {
            // A string value cannot fail; keep the empty object.
        }
        return o.toString();
    }
}
