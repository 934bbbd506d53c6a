/*
 * Constructing this object sends a status update for activityId. Both strings are passed on as
 * given, and the result arrives through the converted listener.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenUpdateActivityStatusListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXUpdateActivityStatus;

public class HyGrowingXOpenUpdateActivityStatus {
    //    更新活动状态
    public HyGrowingXOpenUpdateActivityStatus(String activityId, String status, HyGrowingXOpenUpdateActivityStatusListener hyGrowingXOpenUpdateActivityStatusListener) {
        new HyGrowingXUpdateActivityStatus(activityId, status,HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenUpdateActivityStatusListener));
    }

}
