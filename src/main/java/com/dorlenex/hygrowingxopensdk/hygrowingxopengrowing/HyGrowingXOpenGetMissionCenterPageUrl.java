/*
 * Constructing this object starts the mission-center page URL request for userId in the given
 * activity. The result reaches the caller through the converted listener.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import android.app.Activity;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetMissionCenterPageUrlListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXGetMissionCenterPageUrl;

/*
  描述: 获取任务中心页链接
 */
public class HyGrowingXOpenGetMissionCenterPageUrl {

    /**
     * The Activity is passed to the request itself, not to the listener converter.
     */
    public HyGrowingXOpenGetMissionCenterPageUrl(Activity context, String userId, HyGrowingXOpenGetMissionCenterPageUrlListener hyGrowingXOpenGetMissionCenterPageUrlListener) {
        new HyGrowingXGetMissionCenterPageUrl(context, userId, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenGetMissionCenterPageUrlListener));
    }


}
