// Stand-in for the inner growth SDK (not the real SDK): answers an invite code derived from the
// appKey and the userId.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetInviteCodeListener;

public class HyGrowingXGetInviteCode {
    private static final int TASK_TYPE = 2;

    public HyGrowingXGetInviteCode(String userId, final HyGrowingXGetInviteCodeListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onGetInviteCodeError)) {
            return;
        }
        final String code = HyGrowingXStandInService.inviteCode(userId);
        HyGrowingXStandInService.post(() -> listener.onGetInviteCodeSuccess(TASK_TYPE, code));
    }
}
