/*
 * Receives a UserInfoBean parsed from JSON after a user update, or an error code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

import com.dorlenex.hygrowingxopensdk.entity.UserInfoBean;

public interface HyGrowingXOpenUpdateUserListener {

    void onUpdateUserSuccess(int taskType, UserInfoBean userInfoBean);

    void onUpdateUserError(int errorCode, String errorMsg);
}
