// Stand-in for the inner growth SDK (not the real SDK): on the main thread, makes a
// HyGrowingXWebView for the activity, loads the mission URL, keeps it and answers it.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import android.app.Activity;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetMissionCenterViewListener;
import com.dorlenex.hygrowingxsdk.webview.HyGrowingXWebView;

public class HyGrowingXGetMissionCenterView {
    private static final String TASK_TYPE = "missionCenterView";

    public HyGrowingXGetMissionCenterView(final Activity activity, String userId, final HyGrowingXGetMissionCenterViewListener listener) {
        // The view is made and kept even without a listener.
        HyGrowingXStandInService.ErrorCallback error = listener == null ? null : listener::onGetMissionCenterViewError;
        if (!HyGrowingXStandInService.ready(error)) {
            return;
        }
        if (activity == null) {
            HyGrowingXStandInService.fail(error, HyGrowingXStandInService.ERROR_BAD_REQUEST, "activity is null");
            return;
        }
        final String url = HyGrowingXStandInService.pageUrl("mission", "userId", userId);
        HyGrowingXStandInService.post(() -> {
            HyGrowingXWebView view = new HyGrowingXWebView(activity);
            view.loadUrl(url);
            HyGrowingXStandInService.missionCenterView = view;
            if (listener != null) {
                listener.onGetMissionCenterViewSuccess(100, TASK_TYPE, view);
            }
        });
    }
}
