// Stand-in for the inner growth SDK (not the real SDK): accepts a finished mission report; an
// empty missionId is an error.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXReportFinishMissionListener;

public class HyGrowingXReportFinishMission {
    private static final int TASK_TYPE = 7;

    public HyGrowingXReportFinishMission(String userId, String missionId, final HyGrowingXReportFinishMissionListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onReportFinishMissionError)) {
            return;
        }
        if (missionId == null || missionId.isEmpty()) {
            HyGrowingXStandInService.fail(listener::onReportFinishMissionError, HyGrowingXStandInService.ERROR_BAD_REQUEST, "missionId is empty");
            return;
        }
        HyGrowingXStandInService.post(() -> listener.onReportFinishMissionSuccess(TASK_TYPE));
    }
}
