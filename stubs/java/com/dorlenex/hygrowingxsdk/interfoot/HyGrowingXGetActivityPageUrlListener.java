// Stand-in for the inner growth SDK (not the real SDK): callbacks of the activity page URL request.
package com.dorlenex.hygrowingxsdk.interfoot;

public interface HyGrowingXGetActivityPageUrlListener {
    void onGetActivityPageUrlSuccess(int taskType, String activityPageUrl);

    void onGetActivityPageUrlError(int errorCode, String errorMsg);
}
