// Stand-in for the inner growth SDK (not the real SDK): callbacks of the share picture request.
package com.dorlenex.hygrowingxsdk.interfoot;

import org.json.JSONObject;

public interface HyGrowingXGetPicToShareListener {
    void onGetPicToShareSuccess(int taskType, JSONObject responseBody);

    void onGetPicToShareError(int errorCode, String errorMsg);
}
