// Stand-in for the inner growth SDK (not the real SDK): WebView for the growth H5 pages.
// http(s) links load in the view; any other scheme is opened as a deep link and reported.
package com.dorlenex.hygrowingxsdk.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HyGrowingXWebView extends WebView {

    public interface OnJumpDeepLinkListener {
        void OnJumpDeepLinkStatus(boolean isSuccess, String url);
    }

    // One slot for this class and HyGrowingXWebView2, which inherits the setter.
    private static volatile OnJumpDeepLinkListener onJumpDeepLinkListener;

    public static void setOnJumpDeepLinkListener(OnJumpDeepLinkListener listener) {
        onJumpDeepLinkListener = listener;
    }

    public HyGrowingXWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }
        });
    }

    // false lets the WebView load http(s) itself; deep links are started and reported.
    private static boolean handleUrl(WebView view, String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        boolean success;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            Context context = view.getContext();
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException e) {
            success = false;
        }
        OnJumpDeepLinkListener listener = onJumpDeepLinkListener;
        if (listener != null) {
            listener.OnJumpDeepLinkStatus(success, url);
        }
        return true;
    }
}
