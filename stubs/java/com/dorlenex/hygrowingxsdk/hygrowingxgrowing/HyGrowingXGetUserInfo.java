// Stand-in for the inner growth SDK (not the real SDK): answers the user stored by
// HyGrowingXUpdateUser, or {"userId": userId} when there is none.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetUserInfoListener;

import org.json.JSONObject;

public class HyGrowingXGetUserInfo {
    private static final int TASK_TYPE = 6;

    public HyGrowingXGetUserInfo(String userId, final HyGrowingXGetUserInfoListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onGetUserInfoError)) {
            return;
        }
        final JSONObject user = HyGrowingXStandInService.loadUser(userId);
        HyGrowingXStandInService.post(() -> listener.onGetUserInfoSuccess(TASK_TYPE, user));
    }
}
