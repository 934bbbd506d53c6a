// Stand-in for the inner growth SDK (not the real SDK): gives access to the mission center view
// kept by HyGrowingXGetMissionCenterView, and reloads it.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import android.os.Looper;
import android.webkit.WebView;

public class HyGrowingXObtainMissionCenterView {

    // null until a mission center view was made.
    public static WebView getWebView() {
        return HyGrowingXStandInService.missionCenterView;
    }

    // Reloads the kept view now on the main thread, else posts the reload there.
    public static void refreshWebView() {
        final WebView view = HyGrowingXStandInService.missionCenterView;
        if (view == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.reload();
        } else {
            HyGrowingXStandInService.post(view::reload);
        }
    }
}
