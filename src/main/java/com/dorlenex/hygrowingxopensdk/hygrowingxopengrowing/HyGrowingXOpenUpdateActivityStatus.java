package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenUpdateActivityStatusListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXUpdateActivityStatus;

public class HyGrowingXOpenUpdateActivityStatus {
    //    更新活动状态
    public HyGrowingXOpenUpdateActivityStatus(String activityId, String Status, HyGrowingXOpenUpdateActivityStatusListener hyGrowingXUpdateActivityStatusListener) {
        new HyGrowingXUpdateActivityStatus(activityId, Status,HyGrowingXOpenConvertListenerTools.convert(hyGrowingXUpdateActivityStatusListener));
    }

}
