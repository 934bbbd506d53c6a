/*
 * Hosts an H5 game in a WebView and serves as the native side of its JavaScript bridge. onCreate
 * reads manifest metadata and sets up asset copying and file checking. A loading page and splash
 * image cover the screen while resources are copied, checked and downloaded; the game WebView is
 * then built hidden and shown once the page reports it is ready. Worker threads, timers and
 * download queues never touch views: they post numbered messages to baseHandler or
 * downLoadHandler, which run the matching method on the UI thread. Page requests arrive through
 * gbxBridge.startEvent, are dispatched by name in doJSRequest and answered through
 * toSendJsCallback, while callFunction pushes unsolicited events to the page.
 */
package com.evtalix.h5qp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.net.HttpHandler;
import com.evtalix.h5qp.gtea.tools.MiitHelper;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.plugin.Alipay;
import com.evtalix.h5qp.plugin.C3rdParty;
import com.evtalix.h5qp.plugin.WeChat;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class BaseWebViewActivity extends Activity implements EasyPermissions.PermissionCallbacks,MiitHelper.AppIdsUpdater {
    /**
     * Message codes for the what field of baseHandler messages. Any thread can post one of these
     * to have the matching step run on the UI thread.
     */
    public final static int  SPLASH_END = 0;
    public final static int  COPY_ASSETS_FINISH = 1;
    public final static int  COPY_ASSETS_FAILED = 2;
    public final static int  VER_FILELIST_COMPLETE = 3;
    public final static int  NEED_UPDATE = 4;
    public final static int  COPY_FILE_FAILED = 5;
    public final static int  UPDATE_FINISH = 6;
    public final static int  WILL_ENTER_GAME = 7;
    public final static int  GAME_READY = 8;
    public static final int  THIRD_PARTY_ERROR = 9;
    public static final int  CALL_JS_FUNCTION = 10;
    public static final int  DO_JS_REQUEST = 11;
    public static final int  LOADING_WEBVIEW_JS = 12;
    public static final int  SECTION_NOT_FOUND = 13;
    public static final int  GAME_FILE_NOT_FOUND = 14;
    public static final int  NEED_UPDATE_APP = 15;
    public static final int  SDK_PAY_END = 16;
    public static final int  SEND_CALLBACK = 17;

    /**
     * Filled from the package versionName in onCreate; stays empty if the package lookup fails.
     */
    public String appVersion = "";
    /**
     * Device identifiers delivered asynchronously through OnIdsAvalid. They stay empty until that
     * callback arrives, so an early getDeviceInfo request reports an empty oaid.
     */
    public String oaid = "";
    public String vaid = "";
    public String aaid = "";
    /**
     * Only set when partner is "fangka"; it is appended to the metadata prefix to form the
     * TalkingData channel.
     */
    public String channel = "";
    public int appId;
    public String sdk;
    public String partner;
    public JSONObject appConfig;
    public String filePath;
    public String gamePath;
    public String downloadPath;
    public String checkFile;
    public String listFilename;
    public String configFilename;
    public String verFilename;
    public String sectionFilename;
    public String copyFilename;
    public String TAG = "H5qp";
    /**
     * Bridge protocol version returned to the page by getVersion.
     */
    public int apiVersion = 5;
    /**
     * Horizontal safe insets in pixels. They are filled after layout on API 28 and above when a
     * display cutout exists, otherwise left at 0, and read by getSafeInset.
     */
    public int safeInsetLeft = 0;
    public int safeInsetRight = 0;
    public int adSDK = 0 ;
    public int shareSDK = 0;

    public WebView webView;
    public WebView loadingWebView;
    public RelativeLayout mLayout;

    public String updateUrl;
    public String gameUrl;
    public String resUrl;
    public String orientation;
    public boolean bLocal;
    public boolean bDynamic;
    public boolean bUpdateRes;
    public String gameName;
    public CopyAssets copyAssets;
    public Config config;
    public CheckThread checkThread;
    public Vibrator vibrator;
    /**
     * Every download queue this activity has created. downloadGame scans the queue names here so
     * that a game is never queued twice.
     */
    public ArrayList<DownLoadQue> downloadQues = new ArrayList<DownLoadQue>();
    public boolean bCopied = false;
    /**
     * Armed by the first back press and cleared by a timer 2 s later; a second press while it is
     * set shuts the app down.
     */
    public boolean bExit = false;
    /**
     * Records whether the page was last told it is visible, so onResume only sends
     * onVisibilityChange(false) after onStop has marked the app as backgrounded.
     */
    public boolean bActive = false;
    /**
     * Blocks a second OpenLifeWindow until onActivityResult sees request code 998.
     */
    public boolean bOpenWebView = false;
    public boolean bSupportMiit = false;

    public C3rdParty m3rdParty;
    public WeChat weChat;
    public Alipay alipay;
    public ImageView imageView;
    public AlertDialog downloadDialog;
    /**
     * Static handle to the most recently constructed instance, set in the constructor and cleared
     * by shutdownApp.
     */
    private static BaseWebViewActivity mActivity;
    private boolean bVibrating = false;
    public boolean bLoadingOK = false;

    /**
     * Time of the last game-download progress event sent to the page; 0 means the next event goes
     * out immediately.
     */
    private long downbeginTime;

    /**
     * Returns the instance constructed last, or null after shutdownApp has run.
     */
    public static BaseWebViewActivity getInstance()
    {
        return mActivity;
    }
    public BaseWebViewActivity() {
        mActivity = this;
    }
    /**
     * Screen on/off broadcasts let the page pause while the display is off; the receiver must be
     * released by unregisterScreenActionReceiver in onDestroy.
     */
    private void registerScreenActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);
    }

    private void unregisterScreenActionReceiver() {
        unregisterReceiver(receiver);
    }
    /**
     * Looks for a running process named after this package with foreground importance; returns
     * false when the system gives no process list.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Android 9.0适配刘海屏、水滴屏等异型屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //适配刘海屏添加
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Lets content extend into the cutout along the short edges so the game fills the
            // screen; the page then uses the safe insets to keep its UI clear of the cutout.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);

            //全屏显示
            final View decorView = this.getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            // Posted to the decor view because root window insets exist only once the view is
            // attached; reading them directly in onCreate would give null.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    //获取DisplayCutout
                    DisplayCutout cutout = decorView.getRootWindowInsets().getDisplayCutout();
                    if (cutout != null) {
                        //获取刘海屏数量
                        List<Rect> rects = cutout.getBoundingRects();
                        if (rects == null || rects.size() == 0) {
                            myLog("不是刘海屏");
                        } else {
                            myLog("刘海屏数量:" + rects.size());
                            for (Rect rect : rects) {
                                myLog("刘海屏区域：" + rect);
                            }
                            //获取刘海屏与屏幕边缘的最短距离  单位:px  Rect 区域
                            safeInsetLeft = cutout.getSafeInsetLeft();
                            safeInsetRight = cutout.getSafeInsetRight();
                            myLog("安全区域距离屏幕左边的距离 SafeInsetLeft:" + cutout.getSafeInsetLeft());
                            myLog("安全区域距离屏幕右部的距离 SafeInsetRight:" + cutout.getSafeInsetRight());
                            myLog("安全区域距离屏幕顶部的距离 SafeInsetTop:" + cutout.getSafeInsetTop());
                            myLog("安全区域距离屏幕底部的距离 SafeInsetBottom:" + cutout.getSafeInsetBottom());
                        }

                    }
                }
            });
        }


        // The orientation value comes from manifest metadata and is applied here only on API 26
        // exactly; on every other level this call is skipped. onActivityResult repeats the same
        // mapping.
        orientation = (String)SysTools.GetMetaData("appinfo.orientation");
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O)) {
            if (orientation.equals("sensorLandscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (orientation.equals("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);

        // Must run before setContentView, because the platform rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(getResId("webview", "layout"));
        registerScreenActionReceiver();

        // Starts the asynchronous identifier lookup; its results arrive in OnIdsAvalid on this
        // object.
        MiitHelper miitHelper = new MiitHelper(this);
        miitHelper.getDeviceIds(this);

        mLayout = findViewById(getResId("webView","id"));
        filePath = getFilesDir().getPath();
        // Each metadata value is cast straight to its expected type, so every entry has to hold
        // that type or startup fails with a cast error.
        appId = (int)SysTools.GetMetaData("appinfo.appid");
        updateUrl = (String)SysTools.GetMetaData("appinfo.updateurl");
        sdk = (String)SysTools.GetMetaData("appinfo.sdk");
        partner = (String)SysTools.GetMetaData("appinfo.partner");
        adSDK = (int)SysTools.GetMetaData("appinfo.adsdk");
        shareSDK = (int)SysTools.GetMetaData("appinfo.sharesdk");
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The partner picks the file-list name used by the update check; any partner other than
        // these two leaves listFilename and verFilename null.
        if (partner.equals("lobby")) {
            listFilename = "filelist.tdf";
            verFilename = "files.txt.ver";
        }else if (partner.equals("fangka")) {
            listFilename = "files.txt";
            verFilename = "files.txt.ver";
            channel = (String)SysTools.GetMetaData("appinfo.channel");
        }

        sectionFilename = "section.txt";
        configFilename = "config.cnf";
        copyFilename = "copy.txt";

        downbeginTime=0;
        // Both helpers are created here but not started. copyAssets is a Runnable that
        // copyAssetsFailed also runs again on a fresh thread.
        copyAssets = new CopyAssets(this,getApplicationContext(),"release",filePath);
        checkThread = new CheckThread(this);
    }


    @Override
    public void onStart() {
        myLog("onStart");
        if (m3rdParty !=null){
            m3rdParty.OnStart();
        }
        super.onStart();
    }
    @Override
    protected void onPause() {
        myLog("onPause");
        if (m3rdParty !=null){
            m3rdParty.OnPause();
        }
        super.onPause();
    }

    //返回这个活动
    @Override
    protected void onRestart() {
        myLog("onRestart");
        if (m3rdParty !=null){
            m3rdParty.OnRestart();
        }
        super.onRestart();
    }
    @Override
    protected void onStop() {
        myLog("onStop");
        // Only a real move to the background counts. When another activity of this app covers this
        // one, the process stays in the foreground, bActive stays set and the page is not told it
        // is hidden.
        if (!isAppOnForeground()) {
            bActive = false;
            if (webView !=null) {
                callFunction("onVisibilityChange", true);
            }
        }
        if (m3rdParty !=null){
            m3rdParty.OnStop();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        myLog("onResume");
        // bActive starts false, so the first onResume just sets the flag, because the game WebView
        // does not exist yet at that point.
        if (!bActive) {
            bActive = true;
            if (webView !=null) {
                callFunction("onVisibilityChange", false);
            }
        }
        if (m3rdParty !=null){
            m3rdParty.OnResume();
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        myLog("onActivityResult");
        // Request 998 is the window opened by OpenLifeWindow; any result for it allows that call
        // again.
        if (requestCode == 998) {
            bOpenWebView = false;
        }
        // When a third-party SDK is present it receives every result, and the life-window callback
        // below is not sent.
        if (m3rdParty !=null){
            m3rdParty.onActivityResult(requestCode,resultCode,data);
        } else {
            // Result code 999 carries a gpCode extra. The orientation is applied again from
            // metadata before the page receives onLifeWindowClosed.
            if (requestCode == 998 && resultCode == 999) {
                if (orientation.equals("sensorLandscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (orientation.equals("portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                callFunction("onLifeWindowClosed", data.getStringExtra("gpCode"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        myLog("onNewIntent");
        if (m3rdParty !=null){
            m3rdParty.onNewIntent(this,intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        myLog("onDestroy");
        unregisterScreenActionReceiver();
        if (m3rdParty !=null){
            m3rdParty.OnDestroy();
        }
        // The WebView is removed from its parent before it is destroyed, which requires it to
        // still be attached to a layout at this point.
        if (webView !=null) {
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        if (downloadDialog !=null){
            if (downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
        }
        // Stops InitX5Service along with the activity.
        Intent intent=new Intent(BaseWebViewActivity.this,InitX5Service.class);
        stopService(intent);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        myLog("onBackPressed");
        if (m3rdParty !=null){
            m3rdParty.OnBackPressed();
        } else {
            exitGame();
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        myLog("onKeyDown");
        // Back is always consumed, so the default key handling never finishes the activity:
        // onBackPressed runs first, then m3rdParty.OnKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            if (m3rdParty !=null){
                m3rdParty.OnKeyDown();
            }
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    //初始化
    public void setAppConfig() {
        // appConfig must already be parsed before this runs. The local, dynamic and updateRes keys
        // must be present, because getBoolean returns a Boolean that is unboxed here.
        gameUrl = appConfig.getString("gameUrl");
        bLocal = appConfig.getBoolean("local");
        bDynamic = appConfig.getBoolean("dynamic");
        bUpdateRes = appConfig.getBoolean("updateRes");
        resUrl = appConfig.getString("resUrl");
        gameName = appConfig.getString("gameName");
        String wxAppId = appConfig.getString("wxAppId");
        // WeChat support exists only when the config supplies a non-empty wxAppId; the login, pay
        // and share routers check weChat for null.
        if (wxAppId !=null && !wxAppId.isEmpty()) {
            weChat = new WeChat(getApplicationContext(), wxAppId, this);
        }
        String appid = appConfig.getString("talkingDataId");
        String tdchl = (String)SysTools.GetMetaData("appinfo.talkingdatachannel");
        if (appid !=null && !appid.isEmpty()) {
            // The channel is the metadata prefix joined directly to channel: prefix "A" with
            // channel "01" gives "A01", and with no channel it is the prefix alone.
            TalkingDataGA.init(this, appid, tdchl + channel);
        }
        String buglyId = appConfig.getString("buglyId");
        if (buglyId != null  && !buglyId.equals("")) {
            CrashReport.initCrashReport(getApplicationContext(), buglyId, false);
        }
        alipay = new Alipay(getApplicationContext(), this);
    }

    public void loadLoadingHtml() {
        // Loads the loading page bundled under assets/release; the page is later driven through
        // its setProgress and setHintText functions.
        String url = "file:///android_asset/";
        url += "release/loading.html";
        loadingWebView.loadUrl(url);
    }

    //取资源id
    public int getResId(String name, String defType) {
        // Resolves resources by name at run time, so a missing name gives 0 instead of failing at
        // build time.
        return getResources().getIdentifier(name, defType, getPackageName());
    }

    //取资源
    public String getResString(String name) {
        // A missing string name resolves to id 0, and getString then throws
        // Resources.NotFoundException.
        return getResources().getString(getResources().getIdentifier(name,"string",getPackageName()));
    }

    public void myLog(String str) {
        Log.d(TAG,str);
    }

    //初始化loadingwebview对象
    public void initLoadingWebView() {
        // The loading WebView is added first and the splash image after it, so the image draws on
        // top of the loading page.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingWebView = new WebView(getApplicationContext());
        loadingWebView.setLayoutParams(params);
        loadingWebView.setBackgroundColor(Color.BLACK);
        initWebViewSettings(loadingWebView);

        mLayout.addView(loadingWebView);
        imageView = new ImageView(this);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mLayout.addView(imageView);
        SysTools.scaleImage(this,imageView, getResId("splash", "drawable"));
    }

    //初始化webview对象
    public void initGameWebView() {
        myLog("initGameWebView");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Created invisible and added after the loading views, so once gameReady makes it visible
        // it sits above them.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(params);
        mLayout.addView(webView);
        webView.setVisibility(View.INVISIBLE);
        initWebViewSettings(webView);
        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // Page script calls startEvent off the UI thread, so it only wraps the raw payload in a
        // DO_JS_REQUEST message; doJSRequest then runs on the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void startEvent(String data){
                Message msg = new Message();
                msg.what = DO_JS_REQUEST;
                Bundle bundle = new Bundle();
                bundle.putString("data", data);
                msg.setData(bundle);
                baseHandler.sendMessage(msg);
            }
            @JavascriptInterface
            public void log(String str) {
                Log.d(TAG, str);
            }

        }, "gbxBridge");

        // Remote debugging of page content is enabled only when the debug metadata flag is true;
        // that entry must be a Boolean.
        if ((Boolean) SysTools.GetMetaData("appinfo.debug")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public  void loadGameHtml() {
        myLog("loadGameHtml");
        // With local set, a downloaded index.html under gamePath takes precedence over the bundled
        // asset copy. Without local, gameUrl is loaded whatever is on disk. gamePath must end with
        // a separator, because file names are appended to it directly.
        String file = "index.html";
        File fl = new File(gamePath + file);
        if (!fl.exists() && bLocal) {
            String url = "file:///android_asset/";
            url += "release/";
            url += file;

            webView.loadUrl(url);
        }else if (fl.exists() && bLocal) {
            webView.loadUrl("file://"+gamePath + file);
        } else {
            webView.loadUrl(gameUrl);
        }
    }


    public void initWebViewSettings(WebView wv) {
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持javascript
        webSettings.setDomStorageEnabled(true);//开启本地存储
        webSettings.setDatabaseEnabled(true);   //开启数据库形式存储
        webSettings.setSupportZoom(false); //不支持缩放
        webSettings.setDisplayZoomControls(false);  //隐藏原生的缩放控件
        webSettings.setBuiltInZoomControls(false);//关闭内置缩放
        webSettings.setTextZoom(100);//字体设置缩放百分比，默认100
        webSettings.setAppCacheEnabled(true);//启用应用缓存
        // The cache directory sits under gamePath, so gamePath needs to be set before any WebView
        // is configured.
        webSettings.setAppCachePath(gamePath+"webViewCache");//设置缓存路径
        webSettings.setAllowFileAccess(true);//设置可以访问文件
        webSettings.setSavePassword(false);//不保存密码（已过期）
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        // Cached copies are used whenever they exist, even if expired; the network is only tried
        // on a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //设置缓存模式
        // Lets pages loaded from file URLs request content from any origin, which the locally
        // stored game pages rely on when loaded from disk.
        webSettings.setAllowUniversalAccessFromFileURLs(true); //支持文件通用协议
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);   //JS window.open方法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    }
    //执行JS
    public void setSysWebViewJs(String customJs) {
        // Runs script in the loading page and must be called on the UI thread. Below API 18 it
        // uses a javascript: URL; above that it uses evaluateJavascript, where the leading
        // javascript: parses as a statement label and has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            loadingWebView.loadUrl("javascript:"+customJs);
        } else {
            loadingWebView.evaluateJavascript("javascript:"+customJs, null);
        }
    }
    public void setWebViewJs(String customJs) {
        // Same as setSysWebViewJs but targets the game WebView, so it requires initGameWebView to
        // have run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.loadUrl("javascript:"+customJs);
        } else {
            webView.evaluateJavascript("javascript:"+customJs, null);
        }
    }

    /**
     * Hook for SPLASH_END; it does nothing in this class.
     */
    public void splashEnd(){}

    public void exitGame() {
        // The Timer thread only clears bExit after 2000 ms, so no UI work happens off the main
        // thread.
        if (!bExit) {
            bExit = true;
            Toast.makeText(this, getResString("again_touch_quit")+"！", Toast.LENGTH_SHORT).show();
            Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                @Override
                public void run()
                {
                    bExit = false;
                }
            }, 2000);
        } else {
            shutdownApp();
        }
    }
    public void showUpdateAppDialog(final String downloadUrl) {
        // The dialog cannot be dismissed. Both buttons end the process, and the positive one first
        // hands the download URL to a viewer activity.
        downloadDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResString("new_version"))
                .setMessage(getResString("new_version_look"))
                .setPositiveButton(getResString("update_now"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(downloadUrl));
                        startActivity(intent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                })
                .setNegativeButton(getResString("exit_app"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .show();
    }

    public void waitingForEnterGame() {
        // Waits one second on a Timer thread, then routes WILL_ENTER_GAME through baseHandler so
        // the game WebView is built on the UI thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = WILL_ENTER_GAME;
                baseHandler.sendMessage(msg);
            }
        }, 1000);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off reports the page as hidden and screen on as visible, regardless of
            // bActive.
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (webView !=null) {
                    callFunction("onVisibilityChange", true);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (webView !=null) {
                    callFunction("onVisibilityChange", false);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            }
        }
    };
    protected void StartUpdate(ArrayList<String> vdt) {
        // vdt is a flat list read three entries at a time: file name, size and a third value
        // passed to AddTask. For example [a.js, 1200, x, b.png, 800, y] queues two files. A length
        // that is not a multiple of three, or a non-numeric size, throws.
        downbeginTime = 0;
        loadingWebViewJS("setProgress(0);"+
                "setHintText('" + getResString("download_update") + "...(0%)');");
        // The queue name "main/lobby" is what downloadProgress and copyDownloadFiles test to tell
        // lobby updates from game downloads.
        DownLoadQue dq = new DownLoadQue(downLoadHandler,"main/lobby",6,true);
        downloadQues.add(dq);
        for (int i = 0; i < vdt.size(); i+=3) {
            String fn = vdt.get(i);
            String ud = resUrl+fn;
            // Files are fetched from resUrl plus the name and saved under downloadPath/main/lobby;
            // copyDownloadFiles later moves them into gamePath.
            String sp = downloadPath+"main/lobby/"+fn;
            int bs = Integer.parseInt(vdt.get(i+1));
            dq.AddTask(ud,fn,sp,vdt.get(i+2),bs);
        }
        dq.Start();
    }
    public void downloadProgress(String qname,long currentSize, long fileSize) {
        // Percent is capped at 100. For example, 512 of 2048 bytes gives 25.0, which the lobby
        // shows as "25.0" and the game receives as 25 after flooring.
        double percent = Math.min(100.0, 1.0 * currentSize / fileSize * 100);
        String p = String.format("%.1f",percent);
        double pn = Math.floor(percent); //不保留任何小数位 向下取整
        // Game queues are named "game/" plus the game name, and substring(5) strips that prefix,
        // so "game/abc" reports the name "abc".
        if (qname.indexOf("game/") == 0) {
            long systime = System.currentTimeMillis();
            //每200ms最多通知一次
            if (downbeginTime == 0 || systime - downbeginTime >= 200) {
                downbeginTime = System.currentTimeMillis();
                JSONObject obj = new JSONObject();
                obj.put("progress", pn);
                obj.put("name", qname.substring(5));
                callFunction("onDownloadGameProgress", obj);
            }
        } else if (qname == "main/lobby") {
            setSysWebViewJs("setProgress("+p+")");
            setSysWebViewJs("setHintText('" + getResString("download_update") + "...("+p+"%)');");
        }
    }
    /**
     * Hooks that downLoadHandler calls for completed, failed and cancelled queues; all of them are
     * empty in this class.
     */
    public void downloadCompleted(String qname) {

    }
    public void downloadFailed(String qname) {

    }
    public void downloadCancel(String qname) {

    }

    /**
     * Hook for COPY_ASSETS_FINISH, which receives the name from the message bundle.
     */
    public void copyAssetsFinish(String msg) {

    }

    public void copyAssetsFailed() {
        // Shows the extraction failure, then runs the same copyAssets runnable again on a new
        // thread after 3 s; this repeats for as long as the copy keeps failing.
        setSysWebViewJs("setProgress(0);"+
                "setHintText('" + getResString("unzip_fail") + "...');");
        Timer mTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Thread thread = new Thread(copyAssets);
                thread.start();
            }
        };
        mTimer.schedule(mTimerTask, 3000);
    }
    public void copyFileFailed(final String qname) {
        //3秒后重新移动,与解压失败相同
        baseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                copyDownloadFiles(qname);
            }
        }, 3000);
    }
    public void updateFinish(String qname) {
        // Once a queue's files are in place, cleanup is handed to checkThread.deleteUselessFiles.
        checkThread.deleteUselessFiles();
    }
    public void willEnterGame() {
        initGameWebView();
    }
    public void gameReady() {
        // Reached both from the page's gameReady request and from GAME_READY. The null check means
        // a second call only sets the visibility again.
        if (loadingWebView !=null) {
            loadingWebView.clearHistory();
            ((ViewGroup) loadingWebView.getParent()).removeView(loadingWebView);
            loadingWebView.destroy();
            loadingWebView = null;
        }
        webView.setVisibility(View.VISIBLE);
    }

    public void exitApp() {
        exitGame();
    }
    public void shutdownApp() {
        // Finishes the activity and clears the static handle, then starts the home screen before
        // killing the process, so the user lands on the launcher.
        if (mActivity != null) {
            mActivity.finish();
            mActivity = null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid()); //结束当前进程
        System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
    }

    public void thirdPartyError(int callbackID, String channel, int ec, String msg) {
        Call3rdError(callbackID, channel, ec, msg);
    }

    public void toCallFunction(String name, Object arg) {
        // Thread-safe route to callFunction: any thread can call it, and the argument travels in
        // obj, so any object survives the trip, not only Bundle types.
        Message msg = new Message();
        msg.what = CALL_JS_FUNCTION;
        Bundle bundle = new Bundle();
        bundle.putString("functionName", name);
        msg.obj = arg;
        msg.setData(bundle);
        baseHandler.sendMessage(msg);
    }

    public void callJSFunction(String name, Object arg) {
         callFunction(name, arg);
    }

    public void doJSRequest(String data) {
        // The payload is {name, callbackId, args}; a missing callbackId reads as 0. args is parsed
        // again into a fresh JSONArray, so object elements arrive as fastjson JSONObjects, which
        // handlers cast to Map or JSONObject. An unknown name gets code -1 with
        // function_not_found.
        JSONObject json = JSONObject.parseObject(data);
        String funName = json.getString("name");
        int callbackId = json.getIntValue("callbackId");
        JSONArray fargs = json.getJSONArray("args");
        JSONArray jsonarr = JSON.parseArray(fargs.toJSONString());
        myLog(funName + "," + callbackId + "," + fargs.toJSONString());
        if (funName.equals("gameReady")) {
            gameReady();
        } else if (funName.equals("exit")) {
            exitApp();
        } else if (funName.equals("shutdownApp")) {
            shutdownApp();
        } else if (funName.equals("vibratingAlert")) {
            vibratingAlert();
        } else if (funName.equals("getVersion")) {
            getVersion(callbackId);
        } else if (funName.equals("getDeviceType")) {
            getDeviceType(callbackId);
        } else if (funName.equals("getSupportedLoginType")) {
            getSupportedLoginType(callbackId);
        } else if (funName.equals("getSupportedPayType")) {
            getSupportedPayType(callbackId);
        } else if (funName.equals("getSupportedShareType")) {
            getSupportedShareType(callbackId);
        } else if (funName.equals("getParticleDownloadEnabled")) {
            getParticleDownloadEnabled(callbackId);
        } else if (funName.equals("getDownloadGameConfig")) {
            getDownloadGameConfig(callbackId);
        } else if (funName.equals("getSDK")) {
            getSDK(callbackId);
        } else if (funName.equals("getAgentId")) {
            getAgentId(callbackId);
        } else if (funName.equals("getSuperAgentId")) {
            getSuperAgentId(callbackId);
        } else if (funName.equals("getDomain")) {
            getDomain(callbackId);
        } else if (funName.equals("getMark")) {
            getMark(callbackId);
        } else if (funName.equals("getAppConfig")) {
            getAppConfig(callbackId);
        } else if (funName.equals("getAppVer")) {
            getAppVer(callbackId);
        } else if (funName.equals("getDeviceInfo")) {
            getDeviceInfo(callbackId);
        } else if (funName.equals("getBundleAndAppname")) {
            getBundleAndAppname(callbackId);
        } else if (funName.equals("getSafeInset")) {
            getSafeInset(callbackId);
        }  else if (funName.equals("GetClipboard")) {
            GetClipboard(callbackId);
        }  else if (funName.equals("downloadGame")) {
            downloadGame(callbackId,jsonarr);
        } else if (funName.equals("UnifiedLogin")) {
            UnifiedLogin(callbackId,jsonarr);
        } else if (funName.equals("UnifiedPay")) {
            UnifiedPay(callbackId,jsonarr);
        } else if (funName.equals("UnifiedShare")) {
            UnifiedShare(callbackId,jsonarr);
        } else if (funName.equals("UnifiedLogout")) {
            UnifiedLogout(callbackId,jsonarr);
        } else if (funName.equals("UnifiedExit")) {
            UnifiedExit(callbackId,jsonarr);
        } else if (funName.equals("UnifiedSendUserInfo")) {
            UnifiedSendUserInfo(callbackId,jsonarr);
        } else if (funName.equals("UnifiedSwitch")) {
            UnifiedSwitch(callbackId,jsonarr);
        } else if (funName.equals("UnifiedAction")) {
            UnifiedAction(callbackId,jsonarr);
        } else if (funName.equals("UnifiedCheckRealName")) {
            UnifiedCheckRealName(callbackId,jsonarr);
        } else if (funName.equals("OpenWindow")) {
            OpenWindow(callbackId,jsonarr);
        } else if (funName.equals("OpenLifeWindow")) {
            OpenLifeWindow(callbackId,jsonarr);
        } else if (funName.equals("OpenSystemBrowser")) {
            OpenSystemBrowser(callbackId,jsonarr);
        } else if (funName.equals("SetClipboard")) {
            SetClipboard(callbackId,jsonarr);
        } else if (funName.equals("OpenClient")) {
            OpenClient(callbackId,jsonarr);
        } else if (funName.equals("initTalkingData")) {
            initTalkingData(callbackId,jsonarr);
        } else if (funName.equals("saveImage")) {
            saveImage(callbackId,jsonarr);
        } else if (funName.equals("usrReg")) {
            usrReg();
        } else if (funName.equals("usrLogin")) {
            usrLogin(jsonarr);
        } else if (funName.equals("usrPay")) {
            usrPay(jsonarr);
        } else if (funName.equals("openWXMiniProgram")) {
            openWXMiniProgram(callbackId,jsonarr);
        } else if (funName.equals("deliverSuccess")) {
            deliverSuccess(callbackId,jsonarr);
        } else if (funName.equals("openActivityPage")) {
            openActivityPage(jsonarr);
        } else if (funName.equals("openMissionPage")) {
            openMissionPage(jsonarr);
        } else if (funName.equals("openShopPage")) {
            openShopPage(jsonarr);
        } else if (funName.equals("missionCompleted")) {
            missionCompleted(jsonarr);
        } else if (funName.equals("openGameCenter")) {
            openGameCenter(jsonarr);
        } else {
            toSendJsCallback(callbackId, "", -1, getResString("function_not_found"));
        }
    }
    public void vibratingAlert() {
        // Any running vibration is cancelled first, then a fresh 500 ms vibration starts.
        if (bVibrating) {
            bVibrating = false;
            vibrator.cancel();
        }
        bVibrating = true;
        vibrator.vibrate(500);
    }


    public void toSendJsCallback(int callbackId, Object data, int errcode, String msg) {
        // Replies to a page request as {data, code, msg}, where code 0 means success. Backslashes
        // are doubled before single quotes are escaped; doing it the other way round would double
        // the backslash just added to each quote. For example, it's becomes it\'s inside the
        // quoted argument.
        JSONObject json = new JSONObject();
        json.put("data",data);
        json.put("code",errcode);
        json.put("msg",msg);
        if ((Boolean) SysTools.GetMetaData("appinfo.debug")) {
            myLog("callbackid:" + callbackId + "-------" + json.toString());
        }
        //转义后放入js单引号字符串
        setWebViewJs("gbxBridge.sendCallback(" + callbackId + ",'" + json.toString().replace("\\", "\\\\").replace("'", "\\'") + "')");
    }

    public void getVersion(int callbackId) {
        // The getters below answer at once from fields or appConfig; a missing appConfig key gives
        // null, or 0 where getIntValue is used.
        toSendJsCallback(callbackId,apiVersion,0,"");
    }
    public void getDeviceType(int callbackId) {
        toSendJsCallback(callbackId,"android",0,"");
    }
    public void getSupportedLoginType(int callbackId) {
        toSendJsCallback(callbackId,appConfig.getString("loginType"),0,"");
    }
    public void getSupportedPayType(int callbackId) {
        toSendJsCallback(callbackId,appConfig.getString("payType"),0,"");
    }
    public void getSupportedShareType(int callbackId) {
        toSendJsCallback(callbackId,appConfig.getString("shareType"),0,"");
    }
    public void getParticleDownloadEnabled(int callbackId) {
        toSendJsCallback(callbackId,bDynamic,0,"");
    }
    public void getDownloadGameConfig(int callbackId) {
        // config.getConfig() returns JSON text, which is parsed first so the page receives an
        // object rather than a quoted string.
        toSendJsCallback(callbackId, JSONObject.parseObject(config.getConfig()),0,"");
    }
    public void getSDK(int callbackId) {
        toSendJsCallback(callbackId, sdk,0,"");
    }
    public void getAgentId(int callbackId) {
        toSendJsCallback(callbackId, appConfig.getIntValue("agent"),0, "");
    }
    public void getSuperAgentId(int callbackId) {
        toSendJsCallback(callbackId, appConfig.getIntValue("superAgent"),0, "");
    }
    public void getDomain(int callbackId) {
        toSendJsCallback(callbackId, appConfig.getString("domain"),0,"");
    }
    public void getMark(int callbackId) {
        toSendJsCallback(callbackId, appConfig.getString("mark"),0,"");
    }
    public void getAppConfig(int callbackId) {
        toSendJsCallback(callbackId, appConfig,0,"");
    }
    public void getAppVer(int callbackId) {
        // Falls back to "1.0.0" if the lookup fails; unlike appVersion, it reads the package info
        // again on every call.
        String version = "1.0.0";
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        toSendJsCallback(callbackId, version,0,"");
    }
    public void getDeviceInfo(int callbackId) {
        String imei = "";
        String imei2 = "";
        JSONObject obj = new JSONObject();
        obj.put("os","android");
        // IMEIs are read only when READ_PHONE_STATE is granted, using the call each API level
        // offers: one id below 23, slots 0 and 1 from 23, and getImei from 26. Null results become
        // empty strings.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                imei = tm.getDeviceId();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imei = tm.getDeviceId(0);
                imei2 = tm.getDeviceId(1);
            } else {
                imei = tm.getImei(0);
                imei2 = tm.getImei(1);
            }
            if (imei == null) {imei = "";}
            if (imei2 == null) {imei2 = "";}
        }
        String AndroidID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        obj.put("oaid",oaid);
        obj.put("imei",imei);
        obj.put("imei2",imei2);
        obj.put("android_id",AndroidID);
        obj.put("mac",SysTools.getMacAddress(this));
        obj.put("ua", SysTools.getUserAgent(this));
        toSendJsCallback(callbackId, obj,0,"");
    }
    public void getBundleAndAppname(int callbackId) {
        // Reports the package name together with the label the package manager shows for it.
        JSONObject obj = new JSONObject();
        obj.put("bundleid",getPackageName());
        PackageManager packageManager=null;
        ApplicationInfo applicationInfo=null;
        try {
            packageManager=getApplicationContext().getPackageManager();
            applicationInfo=packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo=null;
        }
        String appName=(String) packageManager.getApplicationLabel(applicationInfo);
        obj.put("appname",appName);
        toSendJsCallback(callbackId,obj,0,"");

    }

    public void getSafeInset(int callbackId) {
        // Values are in pixels as measured in onCreate; both are 0 below API 28 or without a
        // cutout.
        JSONObject obj = new JSONObject();
        obj.put("safeInsetLeft", safeInsetLeft);
        obj.put("safeInsetRight", safeInsetRight);
        toSendJsCallback(callbackId, obj,0,"");
    }




    public void callFunction(String funcName, Object args) {
        // Pushes {name, args} to gbxBridge.callFunction in the game page, escaped the same way as
        // toSendJsCallback. Must run on the UI thread after initGameWebView.
        JSONObject obj = new JSONObject();
        obj.put("name",funcName);
        obj.put("args",args);
        //转义后放入js单引号字符串
        setWebViewJs("gbxBridge.callFunction('" + obj.toString().replace("\\", "\\\\").replace("'", "\\'") + "')");
    }

    public void Call3rdSuccess(int callbackId, String channel, JSONObject data) {
        // Adds channel and bundleid to the caller's own data object, replies with code 0, then
        // clears the pending callback id in both the third-party SDK and WeChat.
        data.put("channel",channel);
        data.put("bundleid",getPackageName());
        toSendJsCallback(callbackId, data,0,"");
        if (m3rdParty != null) {
            m3rdParty.resetCallbackID();
        }
        if (weChat != null) {
            weChat.ResetCallbackId();
        }
    }
    public void Call3rdError(int callbackId, String channel, int errorcode, String msg) {
        // A pending callback is cleared only in the plugin whose checkErrorId accepts this id, so
        // an error for one request leaves another plugin's pending callback intact.
        JSONObject data = new JSONObject();
        data.put("channel",channel);
        toSendJsCallback(callbackId,data,errorcode, msg);
        if (m3rdParty != null) {
            if (m3rdParty.checkErrorId(callbackId)) {
                m3rdParty.resetCallbackID();
            }
        }
        if (weChat != null) {
            if (weChat.checkErrorId(callbackId)) {
                weChat.ResetCallbackId();
            }

        }
    }

    public void WeChat(String name,int callbackId, Map param) {
        // Forwards a named event with its params; nothing happens when weChat is null because no
        // wxAppId was configured.
        Log.d(TAG, name + " ," + param.toString());
        if (weChat !=null) {
            weChat.onWeChatEvent(name,callbackId,param);
        }
    }
    public void Alipay(String name,int callbackId, Map param) {
        Log.d(TAG,  name + " ," + param.toString());
        if (alipay !=null) {
            alipay.onAlipayEvent(name,callbackId,param);
        }
    }
    public void downloadGame(int callbackId,List values) {
        // values[0] is the game name. If a queue named "game/" plus that name already exists, the
        // request is ignored. No callback is sent either way; progress reaches the page through
        // onDownloadGameProgress.
        final String tempName=(String) values.get(0);
        //如果有一样的在队列中就不添加
        boolean find = false;
        for (int i=0; i<downloadQues.size(); i++) {
            if (downloadQues.get(i).getName().equals("game/" +tempName)){
                find = true;
                break;
            }
        }
        if (!find) {
            downbeginTime = 0;
            DownloadGame dwg = new DownloadGame(this,tempName);
            dwg.start();
        }
    }

    public void UnifiedLogin(int callbackId,List values) {
        // A third-party SDK, when present, handles every channel; otherwise only "wx" is served
        // and other channels get no reply.
        Map json = (Map) values.get(0);
        String channel = (String) json.get("channel");
        if (m3rdParty !=null) {
            m3rdParty.Login(callbackId,json);
        }else if (channel.equals("wx") && weChat !=null) {
            WeChat("Login",callbackId,json);
        }
    }
    public void UnifiedPay(int callbackId,List values) {
        // Pay arguments are [channel, params], unlike login and share, which read the channel from
        // inside the params map.
        String channel = (String) values.get(0);
        Map json = (Map) values.get(1);
        if (m3rdParty !=null) {
            m3rdParty.Pay(callbackId,json);
        }else if (channel.equals("wx") && weChat !=null) {
            WeChat("Pay",callbackId,json);
        }else if (channel.equals("alipay")) {
            Alipay("Pay",callbackId,json);
        }

    }

    public void sdkPayEnd(Message msg) {
        // Handles SDK_PAY_END messages and only logs the result object when the channel is alipay.
        Bundle data = msg.getData();
        String channel = data.getString("channel");
        if (channel.equals("alipay")) {
            myLog("alipay result:" + msg.obj.toString());
        }

    }

    public void UnifiedShare(int callbackId,List values) {
        Map json = (Map) values.get(0);
        String channel = (String) json.get("channel");
        if (m3rdParty !=null) {
            m3rdParty.Share(callbackId,json);
        }else if (channel.equals("wx") && weChat !=null) {
            WeChat("Share",callbackId,json);
        }
    }
    public void UnifiedLogout(int callbackId,List values) {
        Map json = (Map) values.get(0);
        if (m3rdParty !=null) {
            m3rdParty.Logout(callbackId,json);
        }
    }
    public void UnifiedExit(int callbackId,List values) {
        // Forwards to m3rdParty.Logout with the first argument map; nothing happens without a
        // third-party SDK.
        Map json = (Map) values.get(0);
        if (m3rdParty !=null) {
            m3rdParty.Logout(callbackId,json);
        }
    }
    public void UnifiedCheckRealName(int callbackId,List values) {

    }
    public void UnifiedSendUserInfo(int callbackId,List values) {
        Map json = (Map) values.get(0);
        if (m3rdParty !=null) {
            m3rdParty.SendUserInfo(callbackId,json);
        }
    }
    public void UnifiedSwitch(int callbackId,List values) {
        Map json = (Map) values.get(0);
        if (m3rdParty !=null) {
            m3rdParty.Switch(callbackId,json);
        }
    }
    public void UnifiedAction(int callbackId,List values) {
        Map json = (Map) values.get(0);
        if (m3rdParty !=null) {
            m3rdParty.Action(callbackId,json);
        }
    }

    public void OpenWindow(int callbackId,List values) {
        // Arguments are [url, optional object]. The object is passed to InsideWebView as a JSON
        // string extra.
        String tempUrl = (String) values.get(0);
        JSONObject extraData = null;
        if (values.size() > 1) {
            extraData = (JSONObject) values.get(1);
        }
        Intent openWindow = new Intent(this,InsideWebView.class);
        openWindow.putExtra("url",tempUrl);
        if (extraData !=null) {
            openWindow.putExtra("extraData",extraData.toJSONString());
        }
        startActivity(openWindow);
    }
    public void OpenLifeWindow(int callbackId,List values) {
        // Only one window may be open at a time; onActivityResult clears the flag. Mode "local"
        // opens LocalGameWebView, and any other or missing mode opens LiveVideoWebView; the whole
        // first argument goes along as "data".
        if (bOpenWebView == true){
            return;
        }
        bOpenWebView = true;
        JSONArray jsv = (JSONArray)values;
        JSONObject json = jsv.getJSONObject(0);
        Intent openWindow;
        String open_mode = json.getString("mode");
        if (open_mode != null && open_mode.equals("local")) {
            openWindow = new Intent(this, LocalGameWebView.class);
        } else {
            openWindow = new Intent(this,LiveVideoWebView.class);
        }
        openWindow.putExtra("data",json.toString());
        this.startActivityForResult(openWindow,998);

    }
    public void OpenSystemBrowser(int callbackId,List values) {
        // If no activity can open the URL, the page gets code 1; success sends no reply.
        String tempUrl = (String) values.get(0);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);  //浏览器
        intent.setData(Uri.parse(tempUrl));
        try
        {
            startActivity(intent);
        }catch(Exception e)
        {
            e.printStackTrace();
            toSendJsCallback(callbackId,"",1,getResString("not_open_http_chk"));
        }
    }
    public void openWXMiniProgram(int callbackId,List values) {
        WeChat("OpenMiniProgram",callbackId,(Map) values.get(0));
    }

    public void GetClipboard(int callbackId) {
        // Only the first item and the first MIME type are examined. Plain text returns
        // {type:"text", value}, and any other type gives code 5. Codes 1 to 4 mark missing support
        // or an empty clipboard, with code 4 covering both zero items and zero MIME types.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            toSendJsCallback(callbackId, getResString("sys_no_cli"), 1, getResString("sys_no_cli"));
            return;
        }
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            toSendJsCallback(callbackId, getResString("no_data"), 2, getResString("no_data"));
            return;
        }
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null) {
            toSendJsCallback(callbackId, getResString("no_data"), 3, getResString("no_data"));
            return;
        }
        int count = clipData.getItemCount();
        if (count <= 0) {
            toSendJsCallback(callbackId, getResString("no_data"), 4, getResString("no_data"));
            return;
        }
        int index = 0;
        ClipDescription description = clipData.getDescription();
        int countType = description.getMimeTypeCount();
        if (countType <= 0) {
            toSendJsCallback(callbackId, getResString("no_data"), 4, getResString("no_data"));
            return;
        }
        int typeIndex = 0;
        ClipData.Item item = clipData.getItemAt(index);
        Map<String,Object> datas = null;
        if (description.getMimeType(typeIndex).equals(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            datas = new HashMap();
            datas.put("type","text");
            datas.put("value",item.coerceToText(this).toString());
        }
        if (datas == null) {
            toSendJsCallback(callbackId, getResString("no_data_type"), 5, getResString("no_data_type"));
        }else {
            toSendJsCallback(callbackId, datas,0,"");
        }
    }

    public void SetClipboard(int callbackId,List values) {
        // Codes: 1 for an API level without a clipboard, 2 when there is no application object, 3
        // when no clip could be built, and 0 after the text is set.
        String text = (String) values.get(0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            String msg = getResString("sys_no_cli");
            toSendJsCallback(callbackId, msg, 1, msg);
            return;
        }
        if (getApplication() == null) {
            String msg = getResString("app_status_err");
            toSendJsCallback(callbackId, msg, 2, msg);
            return;
        }
        ClipData clipData = ClipData.newPlainText("text", text);
        if (clipData != null) {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clipData);
            toSendJsCallback(callbackId, "", 0, "");
        } else {
            String msg = getResString("no_data_type");
            toSendJsCallback(callbackId, msg, 3, msg);
        }
    }

    public void OpenClient(int callbackId,List values) {
        // Maps a client type to a launch intent; unknown types leave the package name empty. Any
        // exception while launching becomes a toast naming the app, and the page gets no reply.
        String clientType = (String) values.get(0);
        String pckName = "";
        String appName = "";
        if (clientType.equals("wechat")) {
            pckName = "com.tencent.mm";
            appName = "微信";
        }else if (clientType.equals("alipay")) {
            pckName = "com.eg.android.AlipayGphone";
            appName = "支付宝";
        }else if (clientType.equals("qq")) {
            pckName = "com.tencent.mobileqq";
            appName = "QQ";
        }
        try {
            Intent clt = getApplicationContext().getPackageManager().getLaunchIntentForPackage(pckName);
            startActivity(clt);
        }catch (Exception e){
            Toast.makeText(this, getResString("phone_no_install")+appName+"，"+getResString("install_use"), Toast.LENGTH_SHORT).show();
        }


    }

    public void saveImage(int callbackId,List values) {
        // values[0] holds imgpath, relative to gamePath, or base64Data; imgpath wins when both are
        // given. Codes: 1 when both are missing, 2 when no bitmap results, 3 when storage
        // permission is missing. In that last case the request is started but this call still
        // fails, so the page must try again.
        Map d = (Map) values.get(0);
        String imgpath = (String) d.get("imgpath");
        String base64Data = (String) d.get("base64Data");
        if (imgpath == null && base64Data == null) {
            toSendJsCallback(callbackId, "", 1, getResString("incomplete_parameters"));
            return;
        }
        Bitmap bm = null;
        if (imgpath != null) {
            String path = gamePath + imgpath;
            bm = SysTools.getImageFromFile(path);
        } else if (base64Data != null) {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (bm == null) {
            toSendJsCallback(callbackId, "", 2, getResString("no_img"));
            return;
        }
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkPermission(getResString("missing_permission"), 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            toSendJsCallback(callbackId, "", 3, getResString("allow_permission_save"));
            return;
        }

        // insertImage returns null on failure. The code then repairs the media directory and
        // retries, and as a last resort writes the JPEG directly.
        String saveImageUri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, "", "");

        String newFile = null;
        Uri file = null;
        if (saveImageUri != null) {
            file = Uri.parse(saveImageUri);
        } else {
            //插入失败时修复媒体目录后重试，仍失败则直接写文件
            if (SysTools.fixMediaDir()) {
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), bm, "", "");
                if (url != null) {
                    file = Uri.parse(url);
                } else {
                    newFile = _saveImage(bm);
                }
            } else {
                newFile = _saveImage(bm);
            }
        }

        // Scans either the directly written path or the path resolved from the MediaStore URI.
        // Success is reported without waiting for the scan.
        MediaScannerConnection.scanFile(this,
                new String[]{newFile == null ? SysTools.getFilePathByUri(file) : newFile}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
        toSendJsCallback(callbackId,"",0,"");

    }
    private String _saveImage(Bitmap bitmap) {
        // Writes a JPEG at quality 100 with a random UUID name under DCIM/Camera. Returns null if
        // storage is not mounted or the write throws; try-with-resources closes the stream in both
        // cases.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            myLog("无法读写");
            return null;
        }
        String uuid = UUID.randomUUID().toString();
        String fileName = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + uuid + ".jpg";
        File file = new File(fileName);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public void usrReg() {
        // Registers the TalkingData device id as the account id.
        TDGAAccount.setAccount(TalkingDataGA.getDeviceId(this));
    }
    public void usrLogin(List values) {

    }
    public void usrPay(List values) {

    }
    public void deliverSuccess(int callbackId, List values) {

    }
    public void initTalkingData(int callbackId,List values) {
        // values[0] is the app id; the channel is built the same way as in setAppConfig.
        String appid = (String) values.get(0);
        String tdchl = (String)SysTools.GetMetaData("appinfo.talkingdatachannel");
        TalkingDataGA.init(this, appid, tdchl + channel);
    }


    public void openActivityPage(List values) {

    }
    public void openMissionPage(List values) {

    }

    public void openShopPage(List values) {

    }
    public void missionCompleted(List values) {

    }

    public void openGameCenter(List values) {

    }




    public void loadingWebViewJS(String js) {
        setSysWebViewJs(js);
    }
    public void setHintText(String text) {
        // Builds a setHintText call for the loading page and posts it, so worker threads can
        // update the hint text.
        Message msg = new Message();
        msg.what = LOADING_WEBVIEW_JS;
        Bundle bundle = new Bundle();
        bundle.putString("js", "setHintText('" + text + "');");
        msg.setData(bundle);
        baseHandler.sendMessage(msg);
    }

    public void  sectionNotFound() {
        // Shows the missing section file name in the loading hint.
        setHintText("could not find " + sectionFilename);
    }

    public void gameFileNotFound() {

    }

    public void copyDownloadFiles(final String qname) {
        // Moves a finished queue's files on a worker thread and reports back through baseHandler;
        // the name travels in the bundle so the UPDATE_FINISH or COPY_FILE_FAILED handler receives
        // it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("name", qname);
                msg.setData(bundle);
                //请根据实际情况更新下面的复制从移动目录到正式目录
                //如更新大厅移动downloadPath文件夹下的lobby到gamePath目录下 一般大厅需要更新整个目录进行复制
                boolean ok = ComFunc.moveDirectory(downloadPath + qname, gamePath);
                if (qname == "main/lobby") {
                    //大厅多一个filelist.tdf
                    ComFunc.moveDirectory(downloadPath + "main/filelist", gamePath);
                }

                // A failed move posts COPY_FILE_FAILED, which leads to copyFileFailed and another
                // attempt after 3 s.
                if (!ok) {
                    msg.what = COPY_FILE_FAILED;
                    baseHandler.sendMessage(msg);
                    return;
                }
                //如果是游戏 更新游戏配置
                if (qname.indexOf("game/") == 0) {
                    // For a game queue, the name without the "game/" prefix is recorded in config
                    // with the value 1 before the update is finished.
                    config.setConfig(qname.substring(5), 1);
                    msg.what = UPDATE_FINISH;
                } else {
                    // A lobby update finishes only if every game file checks out; otherwise no
                    // message is posted and updateFinish never runs for this queue.
                    boolean bAllLoaded = checkThread.checkAllGameFiles();
                    if (!bAllLoaded) {
                        myLog("all game files not ok");
                        return;
                    }
                    myLog("all game files ok ");
                    msg.what = UPDATE_FINISH;
                }
                baseHandler.sendMessage(msg);
            }
        };
        thread.start();
    }


    public void checkPermission(String message, int requestCode, String... perms) {
        // If the permissions are already held, the permissionAlreadyGranted hook runs at once;
        // otherwise EasyPermissions shows its request with the given message.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, message, requestCode, perms);
        } else {
            permissionAlreadyGranted(requestCode);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
    }

    /**
     * Hook for checkPermission when nothing needs requesting; empty here.
     */
    public void permissionAlreadyGranted(int requestCode) {
    }

    @Override
    public void OnIdsAvalid(String oaid, String vaid, String aaid, boolean bSupportMiit) {
        this.oaid = oaid;
        this.vaid = vaid;
        this.aaid = aaid;
        this.bSupportMiit = bSupportMiit;
    }

    /**
     * Created during construction on the main thread, so its no-argument constructor binds it to
     * the main looper and every case runs on the UI thread.
     */
    public Handler baseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            super.handleMessage(msg);
            String qname;
            bundle  = msg.getData();
            switch (msg.what) {

                case SPLASH_END: // 欢迎屏幕结束
                    splashEnd();
                    break;
                case COPY_ASSETS_FINISH: //解压完成
                    qname = bundle.getString("name");
                    copyAssetsFinish(qname);
                    break;
                case COPY_ASSETS_FAILED: //解压失败
                    copyAssetsFailed();
                    break;
                case VER_FILELIST_COMPLETE: //检查文件列表
                    checkThread.DoUpdateFileList();
                    break;
                case NEED_UPDATE://需要更新
                    // The "flist" list is the same flat list of triples that StartUpdate reads.
                    ArrayList<String> vdt = bundle.getStringArrayList("flist");
                    StartUpdate(vdt);
                    break;
                case COPY_FILE_FAILED: //拷贝文件失败
                    qname = bundle.getString("name");
                    copyFileFailed(qname);
                    break;
                case UPDATE_FINISH: //更新完成
                    qname = bundle.getString("name");
                    // A message without a name is treated as the lobby queue.
                    if (qname == null) {
                        qname = "main/lobby";
                    }
                    updateFinish(qname);
                    break;
                case WILL_ENTER_GAME: //准备进入游戏
                    willEnterGame();
                    break;
                case GAME_READY://游戏准备完成
                    gameReady();
                    break;
                case DO_JS_REQUEST: //js请求
                    String data = bundle.getString("data");
                    doJSRequest(data);
                    break;
                case THIRD_PARTY_ERROR: //第三方sdk通用错误
                    // Turns an SDK error posted from any thread into a page callback through
                    // Call3rdError.
                    final int callbackid = bundle.getInt("callbackId");
                    final String channel = bundle.getString("channel");
                    final String errMsg = bundle.getString("msg");
                    final int errCode = bundle.getInt("code");
                    thirdPartyError(callbackid, channel, errCode, errMsg);
                    break;
                case CALL_JS_FUNCTION: //调用js函数
                    final String fname = bundle.getString("functionName");
                    callJSFunction(fname, msg.obj);
                    break;
                case LOADING_WEBVIEW_JS: //给加载游戏的loadingwebview执行js
                    final String jscmd = bundle.getString("js");
                    loadingWebViewJS(jscmd);
                    break;
                case SECTION_NOT_FOUND:
                    sectionNotFound();
                    break;
                case GAME_FILE_NOT_FOUND:
                    gameFileNotFound();
                    break;
                case NEED_UPDATE_APP: //需要更新app客户端
                    // The update URL is carried under the "js" key.
                    final String url = bundle.getString("js");
                    showUpdateAppDialog(url);
                    break;
                case SDK_PAY_END:
                    sdkPayEnd(msg);
                    break;
                case SEND_CALLBACK:
                    // Lets any thread reply to a page request; the reply data travels in obj so it
                    // needs no Bundle type.
                    final int replyId = bundle.getInt("callbackId");
                    final int err =  bundle.getInt("code");
                    final String errmsg = bundle.getString("msg");
                    toSendJsCallback(replyId, msg.obj, err, errmsg);
                    break;
            }
        }
    };

    /**
     * Receives DownLoadQue events, with the queue name in "name" and the byte counts as longs in
     * "size" and "oksize", and forwards each to its hook on the UI thread.
     */
    public HttpHandler downLoadHandler = new HttpHandler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle  = msg.getData();
            final String qname = bundle.getString("name");
            switch (msg.what) {
                case HttpHandler.HTTP_PROGRESS: //下载进度
                    final long fileSize = bundle.getLong("size");
                    final long okSize = bundle.getLong("oksize");
                    downloadProgress(qname, okSize, fileSize);
                    break;
                case HttpHandler.HTTP_COMPLETED://下载完成了
                    downloadCompleted(qname);
                    break;
                case HttpHandler.HTTP_FAILED: //下载失败
                    downloadFailed(qname);
                    break;
                case HttpHandler.HTTP_CANCEL: //下载取消
                    downloadCancel(qname);
                    break;
            }
        }
    };


}
