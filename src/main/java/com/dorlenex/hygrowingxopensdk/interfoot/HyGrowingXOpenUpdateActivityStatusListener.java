/*
 * Receives an ActivityStatusBean parsed from JSON with its task type, or an error code and
 * message; on a parse failure the converter puts the task type in the code slot.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

import com.dorlenex.hygrowingxopensdk.entity.ActivityStatusBean;

public interface HyGrowingXOpenUpdateActivityStatusListener {

    void onUpdateActivityStatusSuccess(int taskType, ActivityStatusBean activityStatusBean);

    void onUpdateActivityStatusError(int errorCode, String errorMsg);
}
