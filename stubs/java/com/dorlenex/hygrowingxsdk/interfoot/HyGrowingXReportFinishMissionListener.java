// Stand-in for the inner growth SDK (not the real SDK): callbacks of the finished mission report.
package com.dorlenex.hygrowingxsdk.interfoot;

public interface HyGrowingXReportFinishMissionListener {
    void onReportFinishMissionSuccess(int taskType);

    void onReportFinishMissionError(int errorCode, String errorMsg);
}
