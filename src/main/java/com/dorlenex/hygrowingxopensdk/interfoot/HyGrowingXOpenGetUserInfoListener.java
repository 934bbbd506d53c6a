/*
 * Receives a UserInfoBean parsed from the SDK's JSON with its task type, or an error code and
 * message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

import com.dorlenex.hygrowingxopensdk.entity.UserInfoBean;

public interface HyGrowingXOpenGetUserInfoListener {


    void onGetUserInfoSuccess(int taskType, UserInfoBean userInfoBean);

    void onGetUserInfoError(int errorCode, String errorMsg);
}
