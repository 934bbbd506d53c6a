/*
 * Success carries only the task type; failure carries an error code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

public interface HyGrowingXOpenReportFinishMissionListener {

    void onReportFinishMissionSuccess(int taskType);

    void onReportFinishMissionError(int errorCode, String errorMsg);
}
