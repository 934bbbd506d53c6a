// Stand-in for the inner growth SDK (not the real SDK): answers the activity page URL, built
// from the appKey and the given id.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import android.app.Activity;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetActivityPageUrlListener;

public class HyGrowingXGetActivityPageUrl {
    private static final int TASK_TYPE = 1;

    public HyGrowingXGetActivityPageUrl(Activity activity, String applicationId, final HyGrowingXGetActivityPageUrlListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onGetActivityPageUrlError)) {
            return;
        }
        final String url = HyGrowingXStandInService.pageUrl("activity", "applicationId", applicationId);
        HyGrowingXStandInService.post(() -> listener.onGetActivityPageUrlSuccess(TASK_TYPE, url));
    }
}
