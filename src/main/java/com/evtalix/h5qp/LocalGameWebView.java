/*
 * Runs a locally stored game. It shows a loading page, decides whether the game's files must be
 * downloaded or checked, moves finished downloads into gamePath, and then loads the game's
 * index.html. It also has a draggable close button over the content. onCreate reads the JSON
 * "data" extra and fills the BaseWebViewActivity fields (paths, list file names, CheckThread,
 * DownloadGame) before building the two WebViews. Download callbacks drive copying, retries
 * through handler after 3 s, and UPDATE_FINISH. bClose, set on close, makes every later callback
 * and retry return early.
 */
package com.evtalix.h5qp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.floatwindow.FloatViewListener;
import com.evtalix.h5qp.floatwindow.SystemUtils;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class LocalGameWebView extends BaseWebViewActivity
{
	/**
	 * Fragment added after "#" to the game URL in updateFinish; it must be non-null there.
	 */
	private String params;

	/**
	 * Game key: the part of the "game" value before the first "/", so "poker/v2" gives "poker". It
	 * also keys the config JSON.
	 */
	private String downloadGame;

	private DownloadGame dg;

	/**
	 * Set only in closeWebViewActivity. The download callbacks and handler check it first, so
	 * nothing restarts after close.
	 */
	private boolean bClose = false;

	/**
	 * Codes for handler, each posted by downloadFailed for one kind of queue name.
	 */
	private final int DownloadFilelist = 0;

	private final int UpdateFailed = 1;

	private final int DownloadGameFailed = 2;


	private String gpCode;

	/**
	 * 方向
	 */
	private String dir;

	//widget悬浮窗定义字段
	private LinearLayout mFloatLayout;
	private Button mFloatView;
	private int margin;
	int screenWidth,screenHeight;
	private float xInView;
	private float yInView;
	private float xInScreen;
	private float yInScreen;
	private float xDownInScreen;
	private float yDownInScreen;
	private final View.OnTouchListener onMovingTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			return onFloatViewTouch(event);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// bDynamic is read in downloadCompleted to choose between downloading and checking.
		bUpdateRes = true;
		bDynamic = true;
		bLocal = true;

		Intent intent = getIntent();
		String data = intent.getStringExtra("data");
		JSONObject dataObj = JSONObject.parseObject(data);
		params = dataObj.getString("params");
		gpCode = dataObj.getString("gp_code");

		downloadGame = dataObj.getString("game");
		downloadGame = downloadGame.split("/")[0];

		resUrl = dataObj.getString("url");
		String path = dataObj.getString("path");

		dir = dataObj.getString("dir");

		if(dir.equalsIgnoreCase("v")){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}else if(dir.equalsIgnoreCase("h")){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}

		// partner is fixed to "lobby", so listFilename is always filelist.tdf here.
		partner = "lobby";

		//游戏入口文件地址
		copyFilename = "index.html";
		// For example, filePath /data/x and path "g1" give gamePath /data/x/g1/, checkFile
		// /data/x/g1/index.html and downloadPath /data/x/Cache/g1/.
		gamePath	= this.filePath + "/" + path + "/";
		checkFile	= gamePath + copyFilename;
		downloadPath = this.filePath + "/Cache/" + path + "/";

		//列表文件地址
		if(this.partner.equals("lobby"))
		{
			this.listFilename	= "filelist.tdf";
			this.verFilename	= "files.txt.ver";
		}
		else if(this.partner.equals("fangka"))
		{
			this.listFilename	= "files.txt";
			this.verFilename	= "files.txt.ver";
		}

		// localGame is set on the check thread before it is first started.
		checkThread = new CheckThread(this);
		checkThread.localGame = true;

		dg = new DownloadGame(this, downloadGame);

		//获取宽高
		screenWidth = SystemUtils.getScreenWidth(getApplication());
		screenHeight = SystemUtils.getScreenHeight(getApplication());

		if(dir.equalsIgnoreCase("v")){
			screenHeight = SystemUtils.getScreenWidth(getApplication());
			screenWidth = SystemUtils.getScreenHeight(getApplication());
		}

		margin = SystemUtils.dip2px(this.getApplication(), 15);

		//判断文件是否存在
		File f = new File(checkFile);
		if(f.exists()) bCopied = true;

		// Both WebViews must exist before loadLoadingHtml runs. Their clients are replaced in the
		// overrides below.
		initLoadingWebView();
		initGameWebView();
		loadLoadingHtml();

		//创建悬浮按钮
		createFloatView();



	}

	@Override
	public void onBackPressed() {
		// Back does nothing until the float button exists. After that it closes the activity like
		// a tap on the button.
		if(mFloatView == null){
			return;
		}

		closeWebViewActivity();

	}

	@Override
	public void loadLoadingHtml()
	{
		// Any dir other than "h" gets the portrait loading page.
		if(this.dir.equalsIgnoreCase("h")){
			loadingWebView.loadUrl("file:///android_asset/release/loading_h.html");
		}else{
			loadingWebView.loadUrl("file:///android_asset/release/loading_v.html");
		}
	}

	@Override
	public void setAppConfig()
	{
		resUrl = appConfig.getString("resUrl");
	}

	//下载进度
	@Override
	public void downloadProgress(String qname, long curr, long total)
	{
		// Only game queues and "main/lobby" update the bar.
		if(this.bClose) return;

		//在游戏菜单界面显示下载进度
		if(qname.indexOf("game/") == 0 || qname == "main/lobby")
		{
			// The percent is capped at 100 and shown with one decimal: 3500 of 10000 gives "35.0".
			// When total is 0, a nonzero curr gives 100.0 and a zero curr gives NaN.
			double v = curr * 1.0 / total * 100.0;
			v = Math.min(100.0, v);
			String progress = String.format("%.1f",v);
			setSysWebViewJs("setProgress(" + progress + ")");
			setSysWebViewJs("setHintText('" + getResString("loadres_fail") + "...(" + progress + "%)');");
		}
	}

	//资源文件下载完毕
	@Override
	public void downloadCompleted(String qname)
	{
		if(this.bClose) return;

		// qname is compared by reference, so only the identical "main/filelist" instance takes
		// this branch. If index.html exists, the game's config value chooses the next step: 0
		// downloads with dg and 1 runs the check. A game missing from the config posts
		// GAME_FILE_NOT_FOUND, and a missing index.html downloads the game. Any other queue is
		// copied into place.
		if(qname == "main/filelist")
		{
			this.config = new Config(this);
			if(bDynamic)
			{
				File f = new File(checkFile);
				if(f.exists())
				{
					JSONObject jsonObj = this.config.getConfigJSON();
					if(jsonObj.containsKey(downloadGame))
					{
						Integer load = jsonObj.getInteger(downloadGame);
						if(load == 0) new Thread(dg).start();
						else if(load == 1) new Thread(checkThread).start();
					}
					else {
						Message message = new Message();
						message.what = GAME_FILE_NOT_FOUND;
						baseHandler.sendMessage(message);
					}
				}
				else{
					new Thread(dg).start();
				}
			}
			else{
				new Thread(checkThread).start();
			}
		}
		else{
			copyDownloadFiles(qname);
		}
	}

	/**
	 * Created during activity construction, so it runs on the main thread and takes retries posted
	 * from the Timer threads.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			super.handleMessage(message);
			if(bClose) return;	//关闭后不再重试
			switch(message.what)
			{
				case DownloadFilelist:
					checkThread.DoUpdateFileList();
					break;

				case UpdateFailed:	//更新大厅
					setHintText(getResString("load_fail") + "...");
					new Thread(checkThread).start();
					break;

				case DownloadGameFailed:
					setHintText(getResString("load_fail") + "...");
					dg = new DownloadGame(LocalGameWebView.this, downloadGame);	//a failed queue has stopped its workers
					new Thread(dg).start();	//downloadFailed 无法连接时，会一直不断的尝试下载子游戏
					break;
			}
		}
	};

	//当下载文件失败后的处理
	@Override
	public void downloadFailed(final String qname)
	{
		if(this.bClose) return;
		//3秒后重新下载
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				timer.cancel(); // its one task runs, then its thread ends
				if(qname == "main/filelist") {
					Message message = new Message();
					message.what = DownloadFilelist;
					handler.sendMessage(message);
				}
				else if(qname == "main/lobby"){
					Message message = new Message();
					message.what = UpdateFailed;
					handler.sendMessage(message);
				}
				else if(qname.indexOf("game/") == 0)
				{
					Message message = new Message();
					message.what = DownloadGameFailed;
					handler.sendMessage(message);
				}
			}
		}, 3000);
	}

	//当下载文件取消后的处理
	@Override
	public void downloadCancel(String qname)
	{
		// A cancelled download closes the activity as a back press would.
		closeWebViewActivity();
	}

	//把下载的文件复制到正式的目录
	@Override
	public void copyDownloadFiles(String qname)
	{
		if(this.bClose) return;

		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("name", qname);
		msg.setData(bundle);

		// Only the queue's own move decides success. The file list is moved again each time, and
		// the result of that move is ignored.
		boolean ok = ComFunc.moveDirectory(this.downloadPath + qname, gamePath);
		ComFunc.moveDirectory(this.downloadPath + "main/filelist", gamePath);	//文件一直覆盖

		if(!ok)
		{
			msg.what = COPY_FILE_FAILED;
			baseHandler.sendMessage(msg);
			return;
		}

		boolean bAllFound = true;
		// A game queue stores 1 under the name after "game/", so "game/poker" sets "poker". Later
		// starts then run the check instead of downloading.
		if(qname.indexOf("game/") == 0)
		{
			this.config.setConfig(qname.substring(5), 1);
			msg.what = UPDATE_FINISH;
		}
		else{
			// Any other queue finishes only when every game file passes the check; otherwise it
			// returns without posting a message.
			bAllFound = this.checkThread.checkAllGameFiles();
			if(!bAllFound)
			{
				this.myLog("all game files not ok");
				return;
			}
			else{
				this.myLog("all game files ok ");
				msg.what = UPDATE_FINISH;
			}
		}
		baseHandler.sendMessage(msg);
	}

	//子游戏资源文件下载完成，显示游戏，隐藏loading页面
	@Override
	public void gameReady()
	{
		// The loading WebView is destroyed but not nulled, so closeWebViewActivity calls destroy
		// on it again.
		loadingWebView.setVisibility(View.INVISIBLE);
		loadingWebView.destroy();
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public void getAgentId(int cb_id)
	{
		// Not offered in local mode: the callback gets code -1 and the function_not_found text.
		toSendJsCallback(cb_id, "", -1, getResString("function_not_found"));
	}

	@Override
	public void getDomain(int cb_id)
	{
		toSendJsCallback(cb_id, "", -1, getResString("function_not_found"));
	}

	@Override
	public void getMark(int cb_id)
	{
		toSendJsCallback(cb_id, "", -1, getResString("function_not_found"));
	}


	@Override
	public void getSupportedLoginType(int cb_id){
		toSendJsCallback(cb_id, "", -1, getResString("function_not_found"));
	}


	//更新结束
	@Override
	public void updateFinish(String qname)
	{
		this.setSysWebViewJs("setProgress(100);setHintText('" + getResString("load_success") + "...(100%)');");
		//跳转到子游戏页面
		String url = params.equals("") ? checkFile : (checkFile+"#"+params);
		webView.loadUrl("file://" + url);
		super.updateFinish(qname);
	}


	//闪屏播放结束
	@Override
	public void splashEnd()
	{
		//开始检查文件列表
		checkThread.DoUpdateFileList();
	}

	//游戏文件未找到
	@Override
	public void gameFileNotFound()
	{
		setHintText(downloadGame + " files not found" );
	}

	@Override
	public void sectionNotFound()
	{
		super.sectionNotFound();
	}


	@Override
	public void initGameWebView()
	{
		super.initGameWebView();
		// Replaces the base client. After each page load it sets the bridge globals deviceType and
		// version, then posts GAME_READY to baseHandler one second later.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// gbxBridge.deviceType
				String s = "gbxBridge.deviceType='android';"
						 + "gbxBridge.version="+apiVersion+";";
				setWebViewJs(s);

				//加载完成后的处理
				final Timer timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						timer.cancel(); // its one task runs, then its thread ends
						Message message = new Message();
						message.what = GAME_READY;
						baseHandler.sendMessage(message);
					}
				}, 1000);
			}
		});
	}

	@Override
	public void initLoadingWebView()
	{
		super.initLoadingWebView();
		if(loadingWebView != null)
		{
			//加载监听
			loadingWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					setSysWebViewJs("setProgress(0);setHintText('" + getResString("check_res") + "...');");

					//加载完成后的处理
					final Timer timer = new Timer();
					timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							timer.cancel(); // its one task runs, then its thread ends
							Message message = new Message();
							message.what = SPLASH_END;
							baseHandler.sendMessage(message);
						}
					}, 1000);
				}
			});
		}
	}

	/**
	 * 关闭当前WebViewActivity。
	 */
	private void closeWebViewActivity() {
		// bClose is set first so callbacks arriving during teardown stop at once.
		bClose = true;
		Intent intent = new Intent();

		intent.putExtra("gpCode", gpCode);

		setResult(999, intent);

		finish();

		if(webView != null){
			webView.destroy();
		}

		if(loadingWebView != null){
			loadingWebView.destroy();
		}

		//游戏中断，不再下载
		for(int i=0; i<downloadQues.size(); i++){
			downloadQues.get(i).DelThis();
		}
	}

	/**
	 * 创建悬浮窗。
	 */
	private void createFloatView() {
		// The float layout is added last to the content frame, so it draws above both WebViews.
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
	 * Same tap/drag logic as the video view: a tap closes the activity, and a drag past the slop
	 * moves the button.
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

				if (!isMoving) {
					isMoving = !isClickedEvent();
				} else {
					updateViewPosition();
				}

				break;
			case MotionEvent.ACTION_UP:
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
		// Both axes must stay within the scaled touch slop for the gesture to count as a tap.
		int touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
		return Math.abs(xDownInScreen - xInScreen) <= touchSlop
				&& Math.abs(yDownInScreen - yInScreen) <= touchSlop;
	}

	/**
	 * Clamped to [0, screenWidth - width - 1] by [0, screenHeight - height]. These bounds use the
	 * sizes swapped in onCreate for "v".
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
