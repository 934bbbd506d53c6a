/*
 * Receives a ready mission center View with a progress value and a String task type, or an error
 * code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

import android.view.View;

public interface HyGrowingXOpenGetMissionCenterViewListener {
    void onGetMissionCenterViewSuccess(int progress, String taskType, View missionCenterView);

    void onGetMissionCenterViewError(int errorCode, String errorMsg);
}
