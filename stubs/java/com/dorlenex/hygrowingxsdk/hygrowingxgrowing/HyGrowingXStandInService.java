// Stand-in for the inner growth SDK (not the real SDK): the in-memory growth service behind the
// request classes. Holds the init state, answers on the main thread, builds page URLs and invite
// codes, and keeps the updated users and the mission center view. The URLs are built on the
// app's meta-data hygrowingx.baseurl (a run points it at the stub server), else on BASE_URL.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorlenex.hygrowingxsdk.webview.HyGrowingXWebView;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HyGrowingXStandInService {
    static final int ERROR_NOT_INITIALIZED = -1;
    static final int ERROR_BAD_REQUEST = -2;
    private static final String BASE_URL = "https://growing.sdk-vendor.example/h5/";

    // Error callback of one listener type.
    interface ErrorCallback {
        void onError(int errorCode, String errorMsg);
    }

    private static volatile boolean initialized;
    private static volatile Context appContext;
    private static volatile String openVersionName;
    private static volatile int openVersionCode;
    private static volatile String appId;
    private static volatile String appSecret;
    private static volatile String appKey;
    private static volatile String wxAppId;
    private static volatile String baseUrl = BASE_URL;

    // Users by userId, as stored by HyGrowingXUpdateUser.
    private static final Map<String, Map<String, Object>> USERS = new ConcurrentHashMap<String, Map<String, Object>>();

    // Last view made by HyGrowingXGetMissionCenterView (main thread only).
    static volatile HyGrowingXWebView missionCenterView;

    private HyGrowingXStandInService() {
    }

    public static void init(Context context, String openVersionName, int openVersionCode, String appId,
                            String appSecret, String appKey, String wxAppId) {
        Context app = context == null ? null : context.getApplicationContext();
        HyGrowingXStandInService.appContext = app != null ? app : context;
        HyGrowingXStandInService.openVersionName = openVersionName;
        HyGrowingXStandInService.openVersionCode = openVersionCode;
        HyGrowingXStandInService.appId = appId;
        HyGrowingXStandInService.appSecret = appSecret;
        HyGrowingXStandInService.appKey = appKey;
        HyGrowingXStandInService.wxAppId = wxAppId;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            baseUrl = meta == null ? BASE_URL : meta.getString("hygrowingx.baseurl", BASE_URL);
        } catch (PackageManager.NameNotFoundException e) {
            baseUrl = BASE_URL;
        }
        initialized = true;
    }

    // True after init; otherwise posts the "not initialized" error (when there is a callback).
    static boolean ready(ErrorCallback error) {
        if (initialized) {
            return true;
        }
        fail(error, ERROR_NOT_INITIALIZED, "not initialized");
        return false;
    }

    // Posts an error answer; a null callback gets nothing.
    static void fail(final ErrorCallback error, final int errorCode, final String errorMsg) {
        if (error != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    error.onError(errorCode, errorMsg);
                }
            });
        }
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    // baseUrl + path with appKey and the given key/value pairs as query; null values are left out.
    static String pageUrl(String path, String... keyValues) {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        char separator = '?';
        if (appKey != null) {
            url.append(separator).append("appKey=").append(encode(appKey));
            separator = '&';
        }
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                url.append(separator).append(encode(keyValues[i])).append('=').append(encode(keyValues[i + 1]));
                separator = '&';
            }
        }
        return url.toString();
    }

    // Upper-case hex of the first 4 bytes of SHA-256(appKey + ":" + userId).
    static String inviteCode(String userId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((appKey + ":" + userId).getBytes("UTF-8"));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                code.append(String.format("%02X", hash[i] & 0xff));
            }
            return code.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Drops null values, stores the user under its userId (if any) and returns it as JSON.
    static JSONObject saveUser(Map<String, Object> user) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(user);
        Iterator<Object> values = copy.values().iterator();
        while (values.hasNext()) {
            if (values.next() == null) {
                values.remove();
            }
        }
        Object userId = copy.get("userId");
        if (userId != null) {
            USERS.put(userId.toString(), Collections.unmodifiableMap(copy));
        }
        return new JSONObject(copy);
    }

    // The stored user, or {"userId": userId} when none was stored.
    static JSONObject loadUser(String userId) {
        Map<String, Object> user = userId == null ? null : USERS.get(userId);
        if (user == null) {
            user = new LinkedHashMap<String, Object>();
            if (userId != null) {
                user.put("userId", userId);
            }
        }
        return new JSONObject(user);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
