// Stand-in for the inner growth SDK (not the real SDK): callbacks of the user update (the error method is spelled onUpDateUserError).
package com.dorlenex.hygrowingxsdk.interfoot;

import org.json.JSONObject;

public interface HyGrowingXUpdateUserListener {
    void onUpdateUserSuccess(int taskType, JSONObject userInfoBean);

    void onUpDateUserError(int errorCode, String errorMsg);
}
