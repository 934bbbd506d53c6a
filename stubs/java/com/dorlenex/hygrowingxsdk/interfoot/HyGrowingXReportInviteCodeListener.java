// Stand-in for the inner growth SDK (not the real SDK): callbacks of the invite code report.
package com.dorlenex.hygrowingxsdk.interfoot;

public interface HyGrowingXReportInviteCodeListener {
    void onReportInviteCodeSuccess(int taskType, String inviteCode);

    void onReportInviteCodeError(int errorCode, String errorMsg);
}
