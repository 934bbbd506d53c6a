// Stand-in for the inner growth SDK (not the real SDK): callbacks of the reward page URL request.
package com.dorlenex.hygrowingxsdk.interfoot;

public interface HyGrowingXGetRewardPageUrlListener {
    void onGetRewardPageUrlSuccess(int taskType, String rewardPageUrl);

    void onGetRewardPageUrlError(int errorCode, String errorMsg);
}
