/*
 * Constructing this object sends an update of the user's profile fields. Every argument, including
 * the long expireTime, is passed on unchanged and in the same order.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenUpdateUserListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXUpdateUser;

/*
 描述: 更新用户信息
 */
public class HyGrowingXOpenUpdateUser {

    //更新用户信息
    public HyGrowingXOpenUpdateUser(String userId, String avatarUrl, String nickName, String inviteCode, String phone, String extra, long expireTime, HyGrowingXOpenUpdateUserListener hyGrowingXOpenUpdateUserListener) {
        new HyGrowingXUpdateUser(userId, avatarUrl, nickName, inviteCode, phone, extra, expireTime, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenUpdateUserListener));
    }
}
