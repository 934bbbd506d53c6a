/*
 * Receives an activity page URL with its task type, or an error code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

public interface HyGrowingXOpenGetActivityPageUrlListener {

    void onGetActivityPageUrlSuccess(int taskType, String activityPageUrl);

    void onGetActivityPageUrlError(int errorCode, String errorMsg);
}
