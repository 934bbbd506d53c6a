/*
 * Constructing this object starts a user-info lookup for userId. The converted listener delivers
 * the result, and the request object is not kept.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetUserInfoListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXGetUserInfo;

/*
  描述: 获取用户信息
 */
public class HyGrowingXOpenGetUserInfo {
    //用户信息
    public HyGrowingXOpenGetUserInfo(String userId, HyGrowingXOpenGetUserInfoListener hyGrowingXOpenGetUserInfoListener) {
        new HyGrowingXGetUserInfo(userId, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenGetUserInfoListener));
    }

}
