/*
 * Declares the calls the host makes on a channel plugin: lifecycle hooks, user operations that
 * carry a callback id, and event callbacks. C3rdParty implements each one by forwarding it
 * reflectively to the loaded plugin class.
 */
package com.evtalix.h5qp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.BaseWebViewActivity;

import java.util.Map;

public interface I3rdParty {
	// 游戏主函数生命周期
	public void Init();

	public void OnCreate(Bundle savedInstanceState);

	public void OnStart();

	public void OnRestart();

	public void OnPause();

	public void OnResume();

	public void OnStop();

	public void OnDestroy();

	// 第三方功能函数
	public void Action(int callbackID, Map<String, Object> actionData);

	public void Login(int callbackID, Map<String, Object> loginData);

	public void Logout(int callbackID, Map<String, Object> logoutData);

	public void Switch(int callbackID, Map<String, Object> switchData);

	public void Pay(int callbackID, Map<String, Object> payData);

	// 游戏数据给第三方
	public void SendUserInfo(int callbackID, Map<String, Object> sendUserInfoData);

	public void Share(int callbackID, Map<String, Object> shareData);

	/**
	 * Gives the plugin the wrapper and the activity; C3rdParty calls it once, from its
	 * constructor, before OnCreate.
	 */
	public void Set3rdParty(C3rdParty _3rdParty, BaseWebViewActivity baseActivity);

	// 重要事件回调
	public void onNewIntent(Activity activity, Intent intent);

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void OnBackPressed();

	public void OnKeyDown();
}
