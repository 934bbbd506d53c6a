/*
 * Wraps the mission-center view. The constructor starts the request for userId with a converted
 * listener. getWebView and refreshWebView forward to static members of
 * HyGrowingXObtainMissionCenterView, so they act on whatever view that class holds, not on this
 * wrapper instance.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import android.app.Activity;
import android.webkit.WebView;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetMissionCenterViewListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXGetMissionCenterView;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXObtainMissionCenterView;

/*
  描述:获取任务中心视图
 */
public class HyGrowingXOpenGetMissionCenterView {
    /**
     * 获取任务中心的回调结果
     */
    public HyGrowingXOpenGetMissionCenterView(Activity activity, String userId, HyGrowingXOpenGetMissionCenterViewListener hyGrowingXOpenGetMissionCenterViewListener) {
        new HyGrowingXGetMissionCenterView(activity, userId, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenGetMissionCenterViewListener));
    }

    //获取任务中心WebView，给用户用于回调H5的js的方法
    public static WebView getWebView() {
        return HyGrowingXObtainMissionCenterView.getWebView();
    }

    //重新刷新一次任务中心（根据需要可以调用）
    public void refreshWebView() {
        // An instance method, but it reaches only the static state above, so calling it on any
        // instance has the same effect.
        HyGrowingXObtainMissionCenterView.refreshWebView();
    }
}
