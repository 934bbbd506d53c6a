/*
 * Receives an intent and passes it to the same weChat object that
 * BaseWebViewActivity.getInstance() holds, looked up on first use. onCreate handles the launching
 * intent and then finishes; onNewIntent records the new intent with setIntent before handing it
 * on.
 */
package com.dl.plane.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.plugin.WeChat;

public class WXPayEntryActivity extends Activity   {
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
