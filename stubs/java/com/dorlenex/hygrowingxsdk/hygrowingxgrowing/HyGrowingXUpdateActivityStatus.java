// Stand-in for the inner growth SDK (not the real SDK): answers {"id": activityId, "status":
// status}, null values left out.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXUpdateActivityStatusListener;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class HyGrowingXUpdateActivityStatus {
    private static final int TASK_TYPE = 9;

    public HyGrowingXUpdateActivityStatus(String activityId, String status, final HyGrowingXUpdateActivityStatusListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onUpdateActivityStatusError)) {
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (activityId != null) {
            answer.put("id", activityId);
        }
        if (status != null) {
            answer.put("status", status);
        }
        final JSONObject json = new JSONObject(answer);
        HyGrowingXStandInService.post(() -> listener.onUpdateActivityStatusSuccess(TASK_TYPE, json));
    }
}
