/*
 * Receives an intent and hands it to the weChat object of the BaseWebViewActivity instance,
 * fetched on first use. onCreate handles the launching intent and closes the activity at once,
 * while onNewIntent keeps the activity and stores the new intent with setIntent first.
 */
package com.dl.plane.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.plugin.WeChat;

public class WXEntryActivity extends Activity {
	private WeChat weChat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(weChat==null){
			weChat=BaseWebViewActivity.getInstance().weChat;
		}
		weChat.handleIntent(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(weChat==null){
			weChat=BaseWebViewActivity.getInstance().weChat;
		}
		setIntent(intent);
		weChat.handleIntent(intent);		
	}
}
