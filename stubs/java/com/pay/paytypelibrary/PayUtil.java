// Stand-in for the Sand pay SDK entry points (not the real SDK).
// It never pays: it hands the order to the cashier app with an ACTION_VIEW intent on
// <scheme or sandcashier://pay>?channel=wechat|alipay&<each set field, URL-encoded>.
// The real outcome would come from the cashier app; nothing is reported here.
package com.pay.paytypelibrary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class PayUtil {
    private static final String TAG = "SandPayStub";
    private static final String DEFAULT_SCHEME = "sandcashier://pay";

    private PayUtil() {
    }

    public static void Wxpay(Context context, OrderInfo info) {
        launch(context, info, "wechat");
    }

    public static void Alipay(Context context, OrderInfo info) {
        launch(context, info, "alipay");
    }

    // Builds the cashier uri from the order's fields.
    private static String buildUri(OrderInfo info, String channel) {
        Map<String, String> fields = info.fields();
        String scheme = fields.get("scheme");
        StringBuilder sb = new StringBuilder();
        sb.append(scheme != null && scheme.length() > 0 ? scheme : DEFAULT_SCHEME);
        sb.append("?channel=").append(channel);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // The scheme is the target, not a query field; unset (null) fields are skipped.
            if ("scheme".equals(e.getKey()) || e.getValue() == null) {
                continue;
            }
            sb.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static void launch(Context context, OrderInfo info, String channel) {
        if (context == null || info == null) {
            Log.w(TAG, channel + " pay ignored: missing context or order");
            return;
        }
        String uri = buildUri(info, channel);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            Log.i(TAG, "order handed to cashier app: " + uri);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no cashier app for " + uri, e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present.
            return s;
        }
    }
}
