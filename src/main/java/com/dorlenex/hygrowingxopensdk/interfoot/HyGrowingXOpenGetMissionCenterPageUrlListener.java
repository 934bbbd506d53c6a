/*
 * Receives a mission center page URL with its task type, or an error code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

public interface HyGrowingXOpenGetMissionCenterPageUrlListener {

    void onGetMissionCenterPageUrlSuccess(int taskType, String missionCenterPageUrl);

    void onGetMissionCenterPageUrlError(int errorCode, String errorMsg);
}
