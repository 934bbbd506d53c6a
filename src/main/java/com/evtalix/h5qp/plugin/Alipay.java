/*
 * onAlipayEvent handles only "Pay". Pay reads and checks the order, then starts a thread that
 * calls PayTask.payV2. That thread sends two messages to the activity's baseHandler, first the raw
 * result and then the page's answer.
 */
package com.evtalix.h5qp.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evtalix.h5qp.BaseWebViewActivity;

import java.util.Map;

/**
 * Pays through the Alipay SDK. The signed order string comes in the page's "pay" entry; PayTask
 * runs off the UI thread, its result is posted as SDK_PAY_END (channel "alipay") and answers the
 * page's callback: code 0 for resultStatus 9000, else the resultStatus with the SDK's memo.
 */
public class Alipay
{
    private Context mContext;
    private BaseWebViewActivity mActivity;

    public Alipay(Context context, BaseWebViewActivity activity)
    {
        mContext = context;
        mActivity = activity;
    }

    public void onAlipayEvent(String cmd, int _callbackId, Map<String, Object> params)
    {
        if (cmd.equals("Pay")) {
            Pay(_callbackId, params);
        }
    }

    private void Pay(final int _callbackId, Map<String, Object> params)
    {
        final String orderInfo = (String) params.get("pay");
        // A missing or null pay entry answers the page at once with error 5, and no thread is
        // started.
        if (orderInfo == null) {
            mActivity.Call3rdError(_callbackId, "alipay", 5, mActivity.getResString("incomplete_parameters"));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(mActivity).payV2(orderInfo, true);

                // Both messages go through baseHandler, so the activity handles them on its own
                // thread in the order they were sent.
                Message msg = new Message();
                msg.what = BaseWebViewActivity.SDK_PAY_END;
                msg.obj = result;
                Bundle bundle = new Bundle();
                bundle.putString("channel", "alipay");
                msg.setData(bundle);
                mActivity.baseHandler.sendMessage(msg);

                String status = result.get("resultStatus");
                JSONObject data = new JSONObject();
                // The callback data holds every result entry plus channel, so the page sees the
                // SDK result's own keys.
                data.putAll(result);
                data.put("channel", "alipay");
                Message cb = new Message();
                cb.what = BaseWebViewActivity.SEND_CALLBACK;
                cb.obj = data;
                Bundle cbData = new Bundle();
                cbData.putInt("callbackId", _callbackId);
                // Any other status becomes the code as a number, such as 6001 giving 6001; a
                // missing or non-numeric status makes parseCode fall back to 4.
                cbData.putInt("code", "9000".equals(status) ? 0 : parseCode(status));
                cbData.putString("msg", result.get("memo"));
                cb.setData(cbData);
                mActivity.baseHandler.sendMessage(cb);
            }
        }.start();
    }

    private static int parseCode(String status)
    {
        try {
            return Integer.parseInt(status);
        } catch (NumberFormatException e) {
            return 4;
        }
    }
}
