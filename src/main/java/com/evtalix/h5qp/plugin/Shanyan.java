/*
 * The constructor starts SDK initialisation with the app id and only logs its result. login checks
 * the callback id through ThirdParty before opening the SDK's auth page, and the listener answers
 * that pending id.
 */
package com.evtalix.h5qp.plugin;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.evtalix.h5qp.DynamicBaseWebViewActivity;

/**
 * One-key phone number login through the Shanyan SDK, one pending login at a time. The SDK's
 * success result (JSON with the token) answers the page; any other code is the page's error.
 */
public class Shanyan extends ThirdParty {

    public Shanyan(DynamicBaseWebViewActivity mActivity, Context mContext, String appId) {
        this.mActivity = mActivity;
        this.mContext = mContext;
        OneKeyLoginManager.getInstance().init(mContext, appId, new InitListener() {
            @Override
            public void getInitStatus(int code, String result) {
                Shanyan.this.mActivity.myLog("shanyan init:" + code + "," + result);
            }
        });
    }

    public void login(int callbackId) {
        if (!checkCallbackId(callbackId)) return;
        OneKeyLoginManager.getInstance().openLoginAuth(new OneKeyLoginListener() {
            @Override
            public void getOneKeyLoginStatus(int code, String result) {
                if (code == OneKeyLoginManager.CODE_SUCCESS) {
                    // The success result is parsed as JSON for the page, while any other code is
                    // passed on unchanged with the SDK's text as the message.
                    callSuccess(JSON.parseObject(result));
                } else {
                    callErr(-1, code, result);
                }
            }
        });
    }
}
