// Stand-in for the inner growth SDK (not the real SDK): callbacks of the invite code request.
package com.dorlenex.hygrowingxsdk.interfoot;

public interface HyGrowingXGetInviteCodeListener {
    void onGetInviteCodeSuccess(int taskType, String inviteCode);

    void onGetInviteCodeError(int errorCode, String errorMsg);
}
