// Stand-in for the inner growth SDK (not the real SDK): callbacks of the activity status update.
package com.dorlenex.hygrowingxsdk.interfoot;

import org.json.JSONObject;

public interface HyGrowingXUpdateActivityStatusListener {
    void onUpdateActivityStatusSuccess(int taskType, JSONObject updateActivityStatus);

    void onUpdateActivityStatusError(int errorCode, String errorMsg);
}
