// Stand-in for the inner growth SDK (not the real SDK): callbacks of the mission center view request.
package com.dorlenex.hygrowingxsdk.interfoot;

import android.view.View;

public interface HyGrowingXGetMissionCenterViewListener {
    void onGetMissionCenterViewSuccess(int progress, String taskType, View missionCenterView);

    void onGetMissionCenterViewError(int errorCode, String errorMsg);
}
