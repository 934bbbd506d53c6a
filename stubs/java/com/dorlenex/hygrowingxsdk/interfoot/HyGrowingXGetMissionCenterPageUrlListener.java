// Stand-in for the inner growth SDK (not the real SDK): callbacks of the mission center page URL request.
package com.dorlenex.hygrowingxsdk.interfoot;

public interface HyGrowingXGetMissionCenterPageUrlListener {
    void onGetMissionCenterPageUrlSuccess(int taskType, String missionCenterPageUrl);

    void onGetMissionCenterPageUrlError(int errorCode, String errorMsg);
}
