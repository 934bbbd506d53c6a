// Stand-in for the UnionPay-merchant unified pay SDK plugin (not the real SDK).
// It never pays: sendPayRequest hands the request to the payment app with an ACTION_VIEW
// intent on chinaums://pay?channel=<payChannel>&data=<URL-encoded payData>. The real outcome
// would come back to the activity as the onActivityResult extra "pay_result".
package com.chinaums.pppay.unify;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UnifyPayPlugin {
    private static final String TAG = "UnifyPayStub";
    private static UnifyPayPlugin sInstance;

    private Context context;

    private UnifyPayPlugin() {
    }

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UnifyPayPlugin();
        }
        if (context != null) {
            Context app = context.getApplicationContext();
            sInstance.context = app != null ? app : context;
        }
        return sInstance;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        if (request == null || context == null) {
            Log.w(TAG, "pay request ignored: missing request or context");
            return;
        }
        String uri = "chinaums://pay?channel=" + encode(request.payChannel)
                + "&data=" + encode(request.payData);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            Log.i(TAG, "request handed to payment app, channel=" + request.payChannel);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no payment app for channel " + request.payChannel, e);
        }
    }

    // Null becomes an empty value.
    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
