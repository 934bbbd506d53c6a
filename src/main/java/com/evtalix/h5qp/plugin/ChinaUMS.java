/*
 * pay checks the callback id through ThirdParty's checkCallbackId before building the
 * UnifyPayRequest, so a refused id stops the payment before the SDK is called. umspayResult later
 * answers that id through callSuccess or callErr.
 */
package com.evtalix.h5qp.plugin;

import android.app.Application;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.evtalix.h5qp.DynamicBaseWebViewActivity;

import java.util.Map;

/**
 * Pays through the UnionPay-merchant unified pay SDK. UnifiedPay does not pass the page's callback
 * id, so the pay map carries it as an Integer "callbackId", with "payChannel" and "payData". The
 * outcome comes back to the activity as the "pay_result" extra of an activity result.
 */
public class ChinaUMS extends ThirdParty {

    public ChinaUMS(DynamicBaseWebViewActivity mActivity, Context mContext, Application mApp) {
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.mApp = mApp;
    }

    public void pay(Map payParams) {
        // The cast needs an Integer, so a callbackId of another number type throws
        // ClassCastException.
        if (!checkCallbackId((Integer) payParams.get("callbackId"))) return;
        UnifyPayRequest request = new UnifyPayRequest();
        request.payChannel = (String) payParams.get("payChannel");
        request.payData = (String) payParams.get("payData");
        UnifyPayPlugin.getInstance(mContext).sendPayRequest(request);
    }

    /**
     * "success", "fail" or "cancel" answer the pending payment; null (a result that is not a
     * payment's) is ignored.
     */
    public void umspayResult(String result) {
        if (result == null) return;
        // The match ignores case, so SUCCESS also counts as success.
        if (result.equalsIgnoreCase("success")) {
            JSONObject data = new JSONObject();
            data.put("channel", "chinaums");
            data.put("pay_result", result);
            callSuccess(data);
        } else {
            // Every other string is an error: cancel gives code 2 and anything else 1, with the
            // raw result as the message and -1 as the first argument.
            callErr(-1, result.equalsIgnoreCase("cancel") ? 2 : 1, result);
        }
    }
}
