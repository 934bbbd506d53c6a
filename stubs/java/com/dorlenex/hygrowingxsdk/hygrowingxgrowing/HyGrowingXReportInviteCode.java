// Stand-in for the inner growth SDK (not the real SDK): accepts an invite code report and echoes
// the code; an empty code is an error.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXReportInviteCodeListener;

public class HyGrowingXReportInviteCode {
    private static final int TASK_TYPE = 8;

    public HyGrowingXReportInviteCode(String userId, final String inviteCode, final HyGrowingXReportInviteCodeListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onReportInviteCodeError)) {
            return;
        }
        if (inviteCode == null || inviteCode.isEmpty()) {
            HyGrowingXStandInService.fail(listener::onReportInviteCodeError, HyGrowingXStandInService.ERROR_BAD_REQUEST, "inviteCode is empty");
            return;
        }
        HyGrowingXStandInService.post(() -> listener.onReportInviteCodeSuccess(TASK_TYPE, inviteCode));
    }
}
