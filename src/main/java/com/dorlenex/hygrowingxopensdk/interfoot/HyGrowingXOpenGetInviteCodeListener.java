/*
 * Receives an invite code with its task type, or an error code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

public interface HyGrowingXOpenGetInviteCodeListener {

    void onGetInviteCodeSuccess(int taskType, String inviteCode);

    void onGetInviteCodeError(int errorCode, String errorMsg);
}
