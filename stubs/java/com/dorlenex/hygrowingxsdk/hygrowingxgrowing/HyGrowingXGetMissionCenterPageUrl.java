// Stand-in for the inner growth SDK (not the real SDK): answers the mission center page URL,
// built from the appKey and the userId.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import android.app.Activity;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetMissionCenterPageUrlListener;

public class HyGrowingXGetMissionCenterPageUrl {
    private static final int TASK_TYPE = 3;

    public HyGrowingXGetMissionCenterPageUrl(Activity activity, String userId, final HyGrowingXGetMissionCenterPageUrlListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onGetMissionCenterPageUrlError)) {
            return;
        }
        final String url = HyGrowingXStandInService.pageUrl("mission", "userId", userId);
        HyGrowingXStandInService.post(() -> listener.onGetMissionCenterPageUrlSuccess(TASK_TYPE, url));
    }
}
