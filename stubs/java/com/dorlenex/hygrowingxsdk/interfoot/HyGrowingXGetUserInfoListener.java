// Stand-in for the inner growth SDK (not the real SDK): callbacks of the user info request.
package com.dorlenex.hygrowingxsdk.interfoot;

import org.json.JSONObject;

public interface HyGrowingXGetUserInfoListener {
    void onGetUserInfoSuccess(int taskType, JSONObject userInfoBean);

    void onGetUserInfoError(int errorCode, String errorMsg);
}
