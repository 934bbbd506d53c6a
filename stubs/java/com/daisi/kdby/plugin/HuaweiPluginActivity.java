// Stand-in for the Huawei channel sign-in and billing SDK plugin (not the real SDK).
// C3rdParty loads it by reflection for channel "huawei". Sign-in is a local guest account
// computed from the request and the device (kept for this run only); billing never pays.
// Answers are posted to the main looper and reach the page through Call3rdSuccess / Call3rdError.
package com.daisi.kdby.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.plugin.C3rdParty;

import java.util.HashMap;
import java.util.Map;

public class HuaweiPluginActivity {
    private static final String TAG = "HuaweiPluginStub";
    private static final String CHANNEL = "huawei";
    // Error codes answered to the page.
    private static final int ERR_NOT_SUPPORTED = 1;
    private static final int ERR_UNPAID = 2;

    private C3rdParty wrapper;
    private BaseWebViewActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Signed-in guest account, null when signed out.
    private String userId;
    private String token;
    // Last game user info given through SDKGetUserInfo.
    private Map<String, Object> gameUserInfo;

    public HuaweiPluginActivity() {
    }

    public void Set3rdParty(C3rdParty party, BaseWebViewActivity baseActivity) {
        this.wrapper = party;
        this.activity = baseActivity;
    }

    public void Init() {
        Log.d(TAG, "Init");
    }

    public void OnCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate");
    }

    public void OnStart() {
        Log.d(TAG, "OnStart");
    }

    public void OnRestart() {
        Log.d(TAG, "OnRestart");
    }

    public void OnPause() {
        Log.d(TAG, "OnPause");
    }

    public void OnResume() {
        Log.d(TAG, "OnResume");
    }

    public void OnStop() {
        Log.d(TAG, "OnStop");
    }

    public void OnDestroy() {
        Log.d(TAG, "OnDestroy");
    }

    public void Action(Map<String, Object> data) {
        Log.d(TAG, "Action " + data);
        postError(ERR_NOT_SUPPORTED, "action not supported by this channel stand-in");
    }

    public void Login(Map<String, Object> data) {
        Log.d(TAG, "Login " + data);
        if (activity == null) {
            Log.w(TAG, "Login before Set3rdParty, no answer");
            return;
        }
        Object given = data != null ? data.get("userId") : null;
        String id = given != null && String.valueOf(given).length() > 0 ? String.valueOf(given) : deviceGuestId();
        String tok = ComFunc.GetStrMD5(CHANNEL + id);
        userId = id;
        token = tok;

        JSONObject answer = new JSONObject();
        answer.put("userId", id);
        answer.put("token", tok);
        answer.put("guest", Boolean.TRUE);
        postSuccess(answer);
    }

    public void Logout(Map<String, Object> data) {
        Log.d(TAG, "Logout " + data);
        postSuccess(forget());
    }

    public void Switch(Map<String, Object> data) {
        Log.d(TAG, "Switch " + data);
        postSuccess(forget());
    }

    public void Pay(Map<String, Object> data) {
        Log.d(TAG, "Pay " + data + " (never paid)");
        postError(ERR_UNPAID, "unpaid: channel payment unavailable");
    }

    public void SDKGetUserInfo(Map<String, Object> data) {
        // Kept only; C3rdParty does not track this call, so no answer.
        gameUserInfo = data != null ? new HashMap<String, Object>(data) : null;
        Log.d(TAG, "SDKGetUserInfo " + gameUserInfo);
    }

    public void Share(Map<String, Object> data) {
        Log.d(TAG, "Share " + data);
        postError(ERR_NOT_SUPPORTED, "share not supported by this channel stand-in");
    }

    public void onNewIntent(Activity act, Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void OnBackPressed() {
        Log.d(TAG, "OnBackPressed");
        // The activity gives the back key to the plugin, so the plugin lets the app leave.
        if (activity != null) {
            activity.exitGame();
        }
    }

    public void OnKeyDown() {
        Log.d(TAG, "OnKeyDown");
    }

    // Forgets the account and describes what was signed out.
    private JSONObject forget() {
        JSONObject answer = new JSONObject();
        answer.put("userId", userId != null ? userId : "");
        answer.put("loggedIn", Boolean.FALSE);
        userId = null;
        token = null;
        return answer;
    }

    private void postSuccess(JSONObject data) {
        post(true, data, 0, null);
    }

    private void postError(int code, String msg) {
        post(false, null, code, msg);
    }

    private void post(final boolean ok, final JSONObject data, final int code, final String msg) {
        if (activity == null || wrapper == null) {
            Log.w(TAG, "no activity, answer dropped: " + (ok ? data : msg));
            return;
        }
        // Id and channel are taken now; the answer runs when the main looper does.
        final int callbackId = wrapper.getCallbackID();
        final String sdk = activity.sdk;
        final BaseWebViewActivity act = activity;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) act.Call3rdSuccess(callbackId, sdk, data);
                else act.Call3rdError(callbackId, sdk, code, msg);
            }
        });
    }

    // Stable guest id from the device's ANDROID_ID.
    private String deviceGuestId() {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "hwguest_" + ComFunc.GetStrMD5(String.valueOf(androidId)).substring(0, 16);
    }
}
