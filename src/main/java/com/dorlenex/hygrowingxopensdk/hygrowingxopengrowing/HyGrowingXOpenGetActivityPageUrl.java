/*
 * Starts the loaded SDK's activity-page URL request as a side effect of construction. The public
 * listener is converted and passed to HyGrowingXGetActivityPageUrl, and the wrapper keeps no
 * reference to the request.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import android.app.Activity;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetActivityPageUrlListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXGetActivityPageUrl;

/*
  描述:获取活动页链接
 */
public class HyGrowingXOpenGetActivityPageUrl {

    //获取通过获取活动页链接首次启动APP的结果
    public HyGrowingXOpenGetActivityPageUrl(Activity activity, String applicationId, HyGrowingXOpenGetActivityPageUrlListener hyGrowingXOpenGetActivityPageUrlListener) {
        // Unlike most wrappers in this package, the converter here also receives the activity.
        new HyGrowingXGetActivityPageUrl(activity, applicationId, HyGrowingXOpenConvertListenerTools.convert(activity, hyGrowingXOpenGetActivityPageUrlListener));
    }

}
