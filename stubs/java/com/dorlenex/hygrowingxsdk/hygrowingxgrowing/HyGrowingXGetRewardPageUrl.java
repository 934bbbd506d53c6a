// Stand-in for the inner growth SDK (not the real SDK): answers the reward page URL, built from
// the appKey, the invite code and the userId.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import android.app.Activity;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetRewardPageUrlListener;

public class HyGrowingXGetRewardPageUrl {
    private static final int TASK_TYPE = 5;

    public HyGrowingXGetRewardPageUrl(Activity activity, String inviteCode, String userId, final HyGrowingXGetRewardPageUrlListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onGetRewardPageUrlError)) {
            return;
        }
        final String url = HyGrowingXStandInService.pageUrl("reward", "inviteCode", inviteCode, "userId", userId);
        HyGrowingXStandInService.post(() -> listener.onGetRewardPageUrlSuccess(TASK_TYPE, url));
    }
}
