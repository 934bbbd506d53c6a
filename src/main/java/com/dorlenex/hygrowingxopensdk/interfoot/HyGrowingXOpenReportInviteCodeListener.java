/*
 * Receives a type and the invite code on success, or an error code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

public interface HyGrowingXOpenReportInviteCodeListener {
    void onReportInviteCodeSuccess(int type, String inviteCode);
    void onReportInviteCodeError(int errorCode, String errorMsg);
}
