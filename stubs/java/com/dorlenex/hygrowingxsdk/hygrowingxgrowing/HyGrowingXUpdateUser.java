// Stand-in for the inner growth SDK (not the real SDK): stores the user in memory by userId and
// answers it back as JSON (null values left out).
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXUpdateUserListener;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class HyGrowingXUpdateUser {
    private static final int TASK_TYPE = 10;

    public HyGrowingXUpdateUser(String userId, String avatarUrl, String nickName, String inviteCode, String phone,
                                String extra, long expireTime, final HyGrowingXUpdateUserListener listener) {
        // The user is stored even without a listener.
        if (!HyGrowingXStandInService.ready(listener == null ? null : listener::onUpDateUserError)) {
            return;
        }
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("userId", userId);
        user.put("avatarUrl", avatarUrl);
        user.put("nickName", nickName);
        user.put("inviteCode", inviteCode);
        user.put("phone", phone);
        user.put("extra", extra);
        user.put("expireTime", expireTime);
        final JSONObject answer = HyGrowingXStandInService.saveUser(user);
        if (listener != null) {
            HyGrowingXStandInService.post(() -> listener.onUpdateUserSuccess(TASK_TYPE, answer));
        }
    }
}
