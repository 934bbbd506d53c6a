// Stand-in for the inner growth SDK (not the real SDK): second WebView variant with the same
// link handling; it inherits OnJumpDeepLinkListener and the listener slot of HyGrowingXWebView.
package com.dorlenex.hygrowingxsdk.webview;

import android.content.Context;

public class HyGrowingXWebView2 extends HyGrowingXWebView {

    public HyGrowingXWebView2(Context context) {
        super(context);
    }
}
