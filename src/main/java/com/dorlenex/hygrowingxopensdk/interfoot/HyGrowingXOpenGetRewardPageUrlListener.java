/*
 * Receives a reward page URL with its task type, or an error code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

public interface HyGrowingXOpenGetRewardPageUrlListener {

    void onGetRewardPageUrlSuccess(int taskType, String rewardPageUrl);

    void onGetRewardPageUrlError(int errorCode, String errorMsg);
}
