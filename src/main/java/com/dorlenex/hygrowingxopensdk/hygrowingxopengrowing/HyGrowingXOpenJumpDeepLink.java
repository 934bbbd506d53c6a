/*
 * Registers one caller listener with both web view classes, so a deep-link result from either
 * reaches the same callback. The result flag and URL are passed on unchanged.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenJumpDeepLinkListener;
import com.dorlenex.hygrowingxsdk.webview.HyGrowingXWebView;
import com.dorlenex.hygrowingxsdk.webview.HyGrowingXWebView2;

/*
  描述: 判断任务中心跳转深度链接是否成功
 */
public class HyGrowingXOpenJumpDeepLink {
    //判断任务中心跳转深度链接是否成功
    public static void isJumpDeepLinkSuccess(HyGrowingXOpenJumpDeepLinkListener hyGrowingXOpenJumpDeepLinkListener) {
        // Each call installs new adapters through the static setters of both classes. A null
        // listener is accepted: the adapters then drop every event instead of failing.
        HyGrowingXWebView.setOnJumpDeepLinkListener(new HyGrowingXWebView.OnJumpDeepLinkListener() {
            @Override
            public void OnJumpDeepLinkStatus(boolean isSuccess, final String url) {
                if (hyGrowingXOpenJumpDeepLinkListener != null) {
                    hyGrowingXOpenJumpDeepLinkListener.OnJumpDeepLinkStatus(isSuccess, url);
                }
            }
        });
        HyGrowingXWebView2.setOnJumpDeepLinkListener(new HyGrowingXWebView2.OnJumpDeepLinkListener() {
            @Override
            public void OnJumpDeepLinkStatus(boolean isSuccess, final String url) {
                if (hyGrowingXOpenJumpDeepLinkListener != null) {
                    hyGrowingXOpenJumpDeepLinkListener.OnJumpDeepLinkStatus(isSuccess, url);
                }
            }
        });
    }


}
