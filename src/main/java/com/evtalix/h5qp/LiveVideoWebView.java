/*
 * Shows a web page full-screen in a WebView, in the orientation named by the "dir" field of a JSON
 * "data" extra, with a draggable floating button drawn over it. onCreate parses the extra, sets
 * orientation and window flags, puts the WebView inside mLayout and then adds the float button on
 * top. Touches on the button go through onFloatViewTouch, which tells a tap from a drag by the
 * touch slop. A drag moves the button through updateViewPosition, and a tap reaches
 * closeWebViewActivity through the listener. Closing returns result code 999 carrying gp_code and
 * tears down the WebView.
 */
package com.evtalix.h5qp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.floatwindow.FloatViewListener;
import com.evtalix.h5qp.floatwindow.SystemUtils;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class LiveVideoWebView extends Activity {

    /**
     * Container looked up by the resource name "livevideowebview"; it holds the WebView created in
     * onCreate.
     */
    public RelativeLayout mLayout;

    private WebView webView;

    private String gamePath;

    private Button mFloatView;

    /**
     * Bounds used to clamp the dragged button; onCreate swaps them when dir is "v".
     */
    int screenWidth, screenHeight;

    private int margin;

    private LinearLayout mFloatLayout;

    /**
     * Touch point inside the button at ACTION_DOWN. It is subtracted from the raw screen point so
     * the button keeps the same offset under the finger.
     */
    private float xInView;
    private float yInView;
    /**
     * Latest raw screen position of the finger, updated on every ACTION_MOVE.
     */
    private float xInScreen;
    private float yInScreen;
    /**
     * Raw screen position at ACTION_DOWN, compared with xInScreen/yInScreen to tell a tap from a
     * drag.
     */
    private float xDownInScreen;
    private float yDownInScreen;

    /**
     * Read from the "gp_code" key and handed back in the result intent on close.
     */
    private String gpCode;

    /**
     * Sends every touch on mFloatView to onFloatViewTouch; returning true keeps the later events
     * of the gesture coming here.
     */
    private final View.OnTouchListener onMovingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return onFloatViewTouch(event);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra must hold a JSON object with "url" and "dir". dir is dereferenced without a
        // check, so a missing extra or key throws below.
        String data = intent.getStringExtra("data");

        JSONObject dataObj = JSONObject.parseObject(data);
        String url = dataObj.getString("url");
        String dir = dataObj.getString("dir");
        gpCode = dataObj.getString("gp_code");

        // An orientation is requested only when the current one is the other one. Any dir other
        // than "v" or "h" leaves the system orientation in place. A request here can recreate the
        // activity, which onDestroy handles.
        if(dir.equalsIgnoreCase("v")){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else if(dir.equalsIgnoreCase("h")){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        // requestWindowFeature has to run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮

        // 透明度
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Layout and view ids are resolved by name at runtime through getResId. A missing name
        // gives 0, and findViewById then returns null.
        setContentView(this.getResId("livevideowebview", "layout"));

        mLayout = findViewById(this.getResId("livevideowebview", "id"));

        screenWidth = SystemUtils.getScreenWidth(this);
        screenHeight = SystemUtils.getScreenHeight(this);

        // Swaps the reported sizes for "v": for example, 1920 wide and 1080 high gives screenWidth
        // 1080 and screenHeight 1920.
        if(dir.equalsIgnoreCase("v")){
            screenHeight = SystemUtils.getScreenWidth(this);
            screenWidth = SystemUtils.getScreenHeight(this);
        }

        // Must be set before initWebViewSettings, which builds the app cache path from gamePath.
        gamePath = getFilesDir().getPath() + "/release/";

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Built on the application context, not the activity, and given MATCH_PARENT so it fills
        // mLayout.
        webView = new WebView(this.getApplicationContext());
        webView.setLayoutParams(params);

        mLayout.addView(webView);

        initWebViewSettings(webView);

        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        // Every followed link is loaded again in this same WebView.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.loadUrl(url);

        margin = SystemUtils.dip2px(this.getApplication(), 15);
        // Runs after setContentView, because createFloatView adds to the window's content frame.
        createFloatView();

    }

    /**
     * Enables JavaScript, DOM storage and an app cache under gamePath. Turns zoom off and fixes
     * text at 100%. File access stays allowed, but file URLs may not read other files or origins.
     */
    public void initWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持Javascript
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setTextZoom(100);
        webSettings.setAppCacheEnabled(true);

        webSettings.setAppCachePath(this.gamePath + "liveVideoWebViewCache");

        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);    //设置webview推荐使用的窗口。使用html的viewport标签或者在内容提供参见wide viewport模式
        webSettings.setLoadWithOverviewMode(true);  //自适应屏幕
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    }

    /**
     * Returns 0 when this package has no resource of that name and type.
     */
    public int getResId(String name, String type) {
        return this.getResources().getIdentifier(name, type, this.getPackageName());
    }

    /**
     * finish() only schedules teardown, so the WebView is still attached here. It is removed from
     * its parent before destroy, and the field is nulled so onDestroy skips it.
     */
    private void closeWebViewActivity() {
        Intent intent = new Intent();

        intent.putExtra("gpCode", gpCode);
        setResult(999, intent);
        finish();

        if(webView != null){
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes with the same result as a tap on the float button.
        closeWebViewActivity();
    }

    @Override
    protected void onDestroy() {
        // A window destroyed without closing (recreated for its orientation) drops its page too.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * 创建悬浮窗。
     */
    private void createFloatView() {
        // The float layout is added last to the content frame, so it draws above mLayout and the
        // page.
        FrameLayout contentView = getWindow().getDecorView().getRootView().findViewById(android.R.id.content);

        mFloatLayout = (LinearLayout) getLayoutInflater().inflate(this.getResId("floatview", "layout"), null);
        contentView.addView(mFloatLayout);

        mFloatView = mFloatLayout.findViewById(this.getResId("button", "id"));
        mFloatView.setOnTouchListener(onMovingTouchListener);
    }

    /**
     * 当前是否拖动状态。
     */
    private boolean isDragged = false;

    private boolean isMoving = false;

    /**
     * Returns true for every event it accepts so the button keeps getting the gesture. Returning
     * false on ACTION_DOWN gives up the rest of that gesture.
     */
    public boolean onFloatViewTouch(MotionEvent motionEvent) {
        if (isDragged) {
            return true;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoving = false;
                xInView = motionEvent.getX();
                yInView = motionEvent.getY();

                // Presses whose button-local point lies outside the float layout's visible
                // rectangle are refused.
                Rect rect = new Rect();
                mFloatLayout.getGlobalVisibleRect(rect);
                if (!rect.contains((int) xInView, (int) yInView)) {
                    return false;
                }

                xDownInScreen = motionEvent.getRawX();
                yDownInScreen = motionEvent.getRawY();
                xInScreen = xDownInScreen;
                yInScreen = yDownInScreen;

                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = motionEvent.getRawX();
                yInScreen = motionEvent.getRawY();

                // The first move past the slop only sets isMoving. Repositioning starts with the
                // next move event.
                if (!isMoving) {
                    isMoving = !isClickedEvent();
                } else {
                    updateViewPosition();
                }

                break;
            case MotionEvent.ACTION_UP:
                // A release within the slop of the down point counts as a tap, which closes the
                // activity via listener.onClick.
                if (isClickedEvent()) {
                    if (listener != null) {
                        listener.onClick();
                    }
                } else {
                    if (listener != null) {
                        listener.onMoved();
                    }
                }
                isMoving = false;

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * 判断当前的点击事件是滑动还是点击。
     * @return true 点击事件，否则滑动事件。
     */
    private boolean isClickedEvent() {
        // A drift of up to the scaled touch slop on both axes still counts as a tap. For example,
        // with a slop of 24, a 10px drift is a tap and a 30px drift is a drag.
        int touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        return Math.abs(xDownInScreen - xInScreen) <= touchSlop
                && Math.abs(yDownInScreen - yInScreen) <= touchSlop;
    }

    /**
     * The position is the raw finger point minus the press offset, clamped to [0, maxX-1]
     * horizontally and [0, maxY] vertically. For example, on a 1080-wide screen a finger at raw x
     * 500, pressed 20px into a 100px button, gives x 480. At raw x 1100 it gives 979.
     */
    private synchronized void updateViewPosition() {
        int x = (int) (xInScreen - xInView);
        int y = (int) (yInScreen - yInView);

        if (x <= 0) {
            x = 0;
        }

        if (y <= 0) {
            y = 0;
        }

        int maxX = screenWidth - mFloatView.getWidth();
        int maxY = screenHeight - mFloatView.getHeight();

        if (x >= maxX) {
            x = maxX;
        }

        x = x >= maxX ? maxX - 1 : x;
        y = y >= maxY ? maxY : y;

        reLayoutContentView(x, y);
    }

    /**
     * 根据坐标，布局控件。
     * @param x x坐标
     * @param y y坐标
     */
    private void reLayoutContentView(int x, int y) {
        // Sets the button's bounds directly, keeping its current width and height.
        int right = x + mFloatView.getWidth();
        int bottom = y + mFloatView.getHeight();

        mFloatView.layout(x, y, right, bottom);
    }

    /**
     * 回调。
     */
    private FloatViewListener listener = new FloatViewListener() {
        @Override
        public void onDragged() {

        }

        @Override
        public void onClick() {
            closeWebViewActivity();
        }

        @Override
        public void onMoved() {

        }
    };

}
