/*
 * Shows one URL in a full-screen X5 web view with a bottom bar whose close item ends the activity.
 * onCreate reads url and an optional JSON extraData from the starting Intent and takes a referer
 * from it. initWebView then configures the view and loads the page with that Referer header. Every
 * later navigation goes through TheWebViewClient, which routes it via doSchemeJump. Non-http(s)
 * URLs go to an outside handler. http(s) URLs stay in the view unless a scheme query parameter
 * holds an alipays link, which is launched as an intent. onDestroy tears the view down.
 */
package com.evtalix.h5qp;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InsideWebView extends AppCompatActivity {
    private String url;
    private String extraData;
    private WebView mWebView;
    private BottomNavigationView navigation;
    private HashMap<String, String> headers;
    private String refererUrl;

    /**
     * The close item is looked up by resource name at runtime; any other item returns false and
     * stays unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if(item.getItemId() == getResources().getIdentifier("navigation_close", "id", getPackageName())){
                InsideWebView.this.finish();
                return true;
            }
            return false;
        }

    };

    /**
     * Set by TheWebViewClient the first time it intercepts a URL not on wx.tenpay.com, and never
     * reset.
     */
    boolean isFirstLoad = false;// 是否第一次加载

    class WebClient extends WebChromeClient
    {
        /**
         * Every alert is confirmed at once and marked as handled, so no dialog is shown and the
         * page's script goes on.
         */
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);


        // Layout and view ids are resolved by name. If a name is absent, getIdentifier returns 0
        // and the views come back null, so the listener setup below fails.
        setContentView(getResources().getIdentifier("insidewebview", "layout", getPackageName()));
        mWebView = findViewById(getResources().getIdentifier("insidewebview", "id", getPackageName()));
        navigation = findViewById(getResources().getIdentifier("navigation", "id", getPackageName()));
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        extraData = intent.getStringExtra("extraData");
        // extraData must be a JSON object string; refererUrl stays null when extraData is absent
        // or has no referer key.
        if(extraData != null){
            JSONObject data = JSON.parseObject(extraData);
            refererUrl = data.getString("referer");
        }

        // On Android P and later, content is drawn into the short-edge display cutout and laid out
        // behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        initWebView();
    }

    @Override
    protected void onDestroy() {
        // The view is hidden and emptied before destroy, and the static callback is cleared after
        // it.
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.removeAllViews();
            mWebView.destroy();
            releaseAllWebViewCallback();
        }

        super.onDestroy();
    }

    /**
     * Clears a static field of android.webkit.BrowserFrame through reflection. When the running
     * platform lacks that class or field, the exception is printed and nothing else happens.
     */
    public void releaseAllWebViewCallback() {
        try {
            Field sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
            if (sConfigCallback != null) {
                sConfigCallback.setAccessible(true);
                sConfigCallback.set(null, null);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    private void initWebView(){
        // The Referer header is added only when extraData supplied one; the map is used only for
        // this first load.
        headers = new HashMap<>();
        if(refererUrl != null){
            headers.put("Referer", refererUrl);
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);//表示支持js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages skip the HTTP cache, while DOM storage, database storage and app cache stay on.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        mWebView.requestFocus();
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);//取消掉滚动条切割页面
        webSettings.setDomStorageEnabled(true);//启用localstorage本地存储
        webSettings.setDatabaseEnabled(true);//启用数据库存储
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setTextZoom(100);//设置文本的缩放倍数，默认为100
        webSettings.setAppCacheEnabled(true);//启用缓存
        webSettings.setAppCachePath("insideWebViewCache");//启动缓存，并设置缓存目录名称
        webSettings.setAllowFileAccess(true);//允许访问文件
        webSettings.setSavePassword(false);//关掉保存密码dialog
        // 加载图片资源
        webSettings.setLoadsImagesAutomatically(true);
        // 设置页面的布局算法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //设置弹出multipal window在web content中允许
        webSettings.setSupportMultipleWindows(true);
        // 启用地理定位
        webSettings.setGeolocationEnabled(true);
        // 可以读取插件
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        mWebView.setWebChromeClient(new WebClient());
        mWebView.setWebViewClient(new TheWebViewClient());
        mWebView.loadUrl(url, headers);
    }

    class TheWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Map<String, String> requestHeaders = new HashMap<String, String>();
            if(url.contains("wx.tenpay.com")){
                if(refererUrl != null){
                    requestHeaders.put("Referer", refererUrl);
                }
            }else {
                if(!isFirstLoad) {
                    if(refererUrl != null){
                        requestHeaders.put("Referer", refererUrl);
                    }
                    isFirstLoad = true;
                }else{
                    if(refererUrl != null){
                        requestHeaders.put("Referer", refererUrl);
                    }
                }
            }

            doSchemeJump(url, requestHeaders);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError e)
        {
            // Cancelling aborts the load on any certificate error, so nothing from that connection
            // is shown.
            handler.cancel();    //Reject pages with invalid SSL certificates
        }
    }

    public String getResString(String strId){
        // Throws Resources.NotFoundException when no string resource has this name, since
        // getIdentifier then returns 0.
        return getResources().getString(getResources().getIdentifier(strId,"string",getPackageName()));
    }

    public void doSchemeJump(String url, Map<String, String> requestHeaders){
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                final String scheme = uri.getScheme();
                // 安卓环境下，如果URL是http或https，使用WebView打开，否则会有部分支付无法跳转
                if (!scheme.equals("http") && !scheme.equals("https")) {
                    openBrowser(url);
                } else {
                    loadUrl(url, uri, requestHeaders);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUrl(final String url, final Uri uri, Map<String, String> requestHeaders) {
        Bundle extras = parseExtras(uri);
        if (extras != null && extras.containsKey("scheme")) {// 绕过支付宝拦截
            String scheme = extras.getString("scheme");
            if (scheme != null && scheme.startsWith("alipays")) {
                /*
                 * scheme进行URL解码
                 * 如scheme:alipays://platformapi/startapp?appId=xxx&url=xxx
                 * */
                scheme = URLDecoder.decode(scheme);
                try {
                    open(scheme);
                } catch (Exception e) {
                    e.printStackTrace();
                    openBrowser(url);
                    finish();
                }
                return;
            }
        }
        mWebView.loadUrl(url, requestHeaders);
    }

    /**
     * Returns null, not an empty Bundle, when the URI has no query. For a repeated key only the
     * first value is kept, since getQueryParameter returns the first match.
     */
    public static Bundle parseExtras(Uri uri) {

        Bundle extras = null;

        for (String key : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(key);
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString(key, value);
        }

        return extras;
    }

    /**
     * 使用手机浏览器打开
     *
     * @param url
     */
    private void openBrowser(String url) {
        // When no app handles the URI, startActivity throws and the exception is only printed.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 使用外部应用打开
     * @param scheme
     * @throws URISyntaxException
     */
    private void open(String scheme) throws URISyntaxException {
        // The BROWSABLE category and the cleared component and selector limit the intent to
        // handlers that accept links, ignoring any component named in the intent URI.
        Intent intent = Intent.parseUri(scheme, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        // Throws ActivityNotFoundException when no installed app accepts the link; loadUrl catches
        // it and falls back to the browser.
        startActivity(intent);
    }
}
