/*
 * Constructing this object starts the reward landing-page URL request for inviteCode and userId.
 * The result comes back through the converted listener.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import android.app.Activity;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetRewardPageUrlListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXGetRewardPageUrl;

/*
  描述: 获取订阅拉新的落地页链接
 */
public class HyGrowingXOpenGetRewardPageUrl {

    public HyGrowingXOpenGetRewardPageUrl(Activity context, String inviteCode, String userId, HyGrowingXOpenGetRewardPageUrlListener hyGrowingXOpenGetRewardPageUrlListener) {
       // Passes the context, invite code and user id on in the same order they arrive.
       new HyGrowingXGetRewardPageUrl(context,inviteCode,userId, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenGetRewardPageUrlListener));
    }


}
