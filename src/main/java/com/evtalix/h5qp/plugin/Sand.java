/*
 * Starts a payment through PayUtil from an order map. pay chooses WeChat or Alipay by the
 * "pay_channel" value, and each path copies its fields from the map into an OrderInfo and hands it
 * to the library. The constructor fills the inherited mActivity and mContext; the WeChat path uses
 * the context and the Alipay path the activity.
 */
package com.evtalix.h5qp.plugin;

import android.content.Context;

import com.evtalix.h5qp.DynamicBaseWebViewActivity;
import com.pay.paytypelibrary.OrderInfo;
import com.pay.paytypelibrary.PayUtil;

import java.util.Map;

public class Sand extends ThirdParty{

    public Sand(DynamicBaseWebViewActivity mActivity, Context mContext) {
        this.mActivity = mActivity;
        this.mContext =mContext;
    }
 
    public void pay(Map payData){
		String pay_channel =(String) payData.get("pay_channel");
		// Any other pay_channel value falls through, and no payment is started.
		if(pay_channel.equals("wechat")){
            this.wechatPay(payData);
        }else if(pay_channel.equals("alipay")){
            this.alipay(payData);
		}
    }

    /**
     * Besides the fields shared with alipay, this reads app_id, path_url, user_name and
     * inputMiniProgramType. Every map value must be a String except the two int fields.
     */
    private void wechatPay(Map payData){
		String app_id =(String) payData.get("app_id");
        String agent_id =(String) payData.get("agent_id");
        String agent_key =(String) payData.get("agent_key");
        String agent_bill_id =(String) payData.get("agent_bill_id");
        String pay_amt =(String) payData.get("pay_amt");
        String notifyUrl =(String) payData.get("notifyUrl");
        // agent_bill_time and inputMiniProgramType must be boxed Integers. The (int) cast unboxes
        // through Integer, so a Long or Double throws ClassCastException.
        String  agent_bill_time = String.valueOf((int)payData.get("agent_bill_time"));
        String goods_name =(String) payData.get("goods_name");
        String user_ip =(String) payData.get("user_ip");
        String user_name =(String) payData.get("user_name");
        String path_url =(String) payData.get("path_url");
        String return_url =(String) payData.get("return_url");
        String  inputMiniProgramType = String.valueOf((int)payData.get("inputMiniProgramType"));

        OrderInfo info = new OrderInfo();
        info.setPath_url(path_url);
        info.setApp_id(app_id);
        info.setNotifyUrl(notifyUrl);
        info.setUser_name(user_name);
        info.setReturn_url(return_url);
        info.setUser_ip(user_ip);
		info.setInputMiniProgramType(inputMiniProgramType);
        info.setPay_amt(pay_amt);
        info.setAgent_bill_id(agent_bill_id);
        info.setAgent_id(agent_id);
        info.setAgent_bill_time(agent_bill_time);
        info.setGoods_name(goods_name);
        info.setAgent_key(agent_key);

		PayUtil.Wxpay(mContext,info);    
	}
	
    /**
     * This method is public, so callers can reach it directly without going through pay's channel
     * check. It reads downloadUrl instead of the WeChat-only fields.
     */
    public void alipay(Map payData){
		String agent_id =(String) payData.get("agent_id");
        String agent_key =(String) payData.get("agent_key");
        String agent_bill_id =(String) payData.get("agent_bill_id");
        String pay_amt =(String) payData.get("pay_amt");
        String notifyUrl =(String) payData.get("notifyUrl");
        String  agent_bill_time = String.valueOf((int)payData.get("agent_bill_time"));
        String goods_name =(String) payData.get("goods_name");
        String user_ip =(String) payData.get("user_ip");
        String downloadUrl =(String) payData.get("downloadUrl");
        String return_url =(String) payData.get("return_url");

        OrderInfo info = new OrderInfo();
        info.setNotifyUrl(notifyUrl);
        info.setReturn_url(return_url);
        info.setUser_ip(user_ip);
        info.setPay_amt(pay_amt);
        info.setAgent_bill_id(agent_bill_id);
        info.setAgent_id(agent_id);
        info.setAgent_bill_time(agent_bill_time);
        info.setGoods_name(goods_name);
		// A fixed scheme is set on every Alipay order, and no map entry can change it.
		info.setScheme("sandcashier1://hmpay1");
        info.setAgent_key(agent_key);
		info.setDownloadUrl(downloadUrl);
		// Unlike Wxpay, this call receives mActivity rather than mContext.
		PayUtil.Alipay(mActivity,info);
		
	}
}
