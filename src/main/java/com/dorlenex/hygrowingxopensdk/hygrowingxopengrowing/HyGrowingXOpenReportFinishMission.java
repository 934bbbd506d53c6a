/*
 * Constructing this object reports that userId finished missionId. The outcome comes back through
 * the converted listener.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenReportFinishMissionListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXReportFinishMission;

/*
  描述: 上报完成任务
 */
public class HyGrowingXOpenReportFinishMission {
    //上报完成任务接口
    public HyGrowingXOpenReportFinishMission(String userId, String missionId, HyGrowingXOpenReportFinishMissionListener hyGrowingXOpenReportFinishMissionListener) {
        // The user id and mission id are passed on in the order they arrive.
        new HyGrowingXReportFinishMission(userId, missionId, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenReportFinishMissionListener));
    }


}
