/*
 * Constructing this object fires the invite-code lookup for userId. The converted listener carries
 * the result back, and the request object is not kept.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetInviteCodeListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXGetInviteCode;

/*
  描述:获取邀请码
 */
public class HyGrowingXOpenGetInviteCode {
    public HyGrowingXOpenGetInviteCode(String userId, HyGrowingXOpenGetInviteCodeListener hyGrowingXOpenGetInviteCodeListener) {
        // The listener converter takes only the listener, with no context.
        new HyGrowingXGetInviteCode(userId, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenGetInviteCodeListener));
    }

}
