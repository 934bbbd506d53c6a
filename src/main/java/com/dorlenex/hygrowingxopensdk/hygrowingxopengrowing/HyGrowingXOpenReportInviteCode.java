/*
 * Constructing this object reports inviteCode for userId. The outcome is delivered through the
 * converted listener, and the request object is not kept.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenReportInviteCodeListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXReportInviteCode;

/*
  描述: HyGrowingXOpenReportInviteCode
 */
public class HyGrowingXOpenReportInviteCode {
    //    上报邀请码
    public HyGrowingXOpenReportInviteCode(String userId, String inviteCode, HyGrowingXOpenReportInviteCodeListener hyGrowingXOpenReportInviteCodeListener) {
        // The user id comes first and the invite code second, matching the constructor's own
        // order.
        new HyGrowingXReportInviteCode(userId, inviteCode, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenReportInviteCodeListener));
    }


}
