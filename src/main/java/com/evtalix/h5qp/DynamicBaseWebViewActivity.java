/*
 * Extends the base web view activity with payment, one-click login, ad-event and growth-campaign
 * plugins, each switched on by the inherited adSDK and shareSDK flags. onCreate builds the
 * ChinaUMS, Sand and Shanyan helpers. When a flag equals 1, onCreate also initialises the matching
 * SDK from manifest meta-data, so the bridge methods below depend on onCreate having run. Each
 * bridge override reads its arguments from the first entries of a list sent by the page, mostly
 * calls the base implementation first, then forwards to the SDK. Growth-page lookups finish
 * asynchronously and open the returned URL through OpenWindow.
 */
package com.evtalix.h5qp;

import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.plugin.ChinaUMS;
import com.evtalix.h5qp.plugin.Sand;
import com.evtalix.h5qp.plugin.Shanyan;
import com.dorlenex.hygrowingxopensdk.HyGrowingXOpenSdk;
import com.dorlenex.hygrowingxopensdk.config.HyGrowingXConfig;
import com.dorlenex.hygrowingxopensdk.entity.UserInfoBean;
import com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing.HyGrowingXOpenGetActivityPageUrl;
import com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing.HyGrowingXOpenGetMissionCenterPageUrl;
import com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing.HyGrowingXOpenGetRewardPageUrl;
import com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing.HyGrowingXOpenReportFinishMission;
import com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing.HyGrowingXOpenUpdateUser;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetActivityPageUrlListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetMissionCenterPageUrlListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetRewardPageUrlListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenReportFinishMissionListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenUpdateUserListener;
import com.xunmeng.pap.action.PAPAction;
import com.xunmeng.pap.action.PAPActionHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DynamicBaseWebViewActivity extends BaseWebViewActivity{
    /**
     * UnifiedPay and onActivityResult use these helpers without a null check, so they depend on
     * onCreate having assigned them.
     */
    private ChinaUMS chinaUMS;
    private Sand sand;
    private Shanyan shanyan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chinaUMS = new ChinaUMS(this, getApplicationContext(), getApplication());
        sand = new Sand(this, getApplicationContext());
        shanyan = new Shanyan(this, getApplicationContext(), "YOUR_SHANYAN_APP_ID");
        // The ad SDK's id and secret come from manifest meta-data; the id is cast to int and
        // turned back into a string for init.
        if(adSDK == 1){
            int pddId = (int)SysTools.GetMetaData("appinfo.pddid");
            String pddSecret = (String)SysTools.GetMetaData("appinfo.pddsecret");
            PAPAction.init(this, String.valueOf(pddId), pddSecret);
        }

        // The growth SDK is set up with an app key and secret from meta-data; every later growth
        // call in this class runs only under this same flag.
        if(shareSDK == 1){
            String growingKey = (String)SysTools.GetMetaData("appinfo.growingkey");
            String growingSecret = (String)SysTools.GetMetaData("appinfo.growingsecret");
            HyGrowingXOpenSdk.getInstance().init(this, new HyGrowingXConfig.Builder()
                    .appKey(growingKey)
                    .appSecret(growingSecret)
                    .build());
        }
    }

    /**
     * Expects index 0 to be a string map holding a channel key. An inherited m3rdParty handler,
     * when set, takes every login whatever the channel. Otherwise only "shanyan" and "wx" are
     * handled, each only when its helper exists, and any other channel does nothing.
     */
    @Override
    public void UnifiedLogin(int callbackId, List jsonList) {
        Map<String, String> paramMap = (Map<String, String>)jsonList.get(0);
        String channel = paramMap.get("channel");
        if(m3rdParty != null){
            m3rdParty.Login(callbackId, (Map) paramMap);
        }else{
            if(channel.equals("shanyan") && shanyan != null){
                shanyan.login(callbackId);
            }else if(channel.equals("wx") && weChat != null){
                WeChat("Login", callbackId, paramMap);
            }
        }
    }

    /**
     * After the base handling, pushes the user profile to the growth SDK. For loginType "phone"
     * only phone is filled, and for "wechat" unionId and openId; any other type sends just the
     * uid. uid must be stored as an Integer, since the int cast unboxes it.
     */
    @Override
    public void usrLogin(List jsonList) {
        super.usrLogin(jsonList);
        if(shareSDK == 1){
            Map<String, Object> paramMap = (Map<String, Object>)jsonList.get(0);
            String loginType = (String)paramMap.get("loginType");
            String phone = null;
            String unionId = null;
            String openId = null;

            if(loginType.equals("phone")){
                phone = (String)paramMap.get("phone");
            }else if(loginType.equals("wechat")){
                unionId = (String)paramMap.get("unionId");
                openId = (String)paramMap.get("openId");
            }
            int uid = (int)paramMap.get("uid");
            // Neither callback acts on the result, so the page gets no answer from this update.
            new HyGrowingXOpenUpdateUser(String.valueOf(uid), unionId, openId, phone, null, null, 0, new HyGrowingXOpenUpdateUserListener() {
                @Override
                public void onUpdateUserError(int errorCode, String ErrorMsg) {
                }

                @Override
                public void onUpdateUserSuccess(int successCode, UserInfoBean userInfoBean) {
                }
            });
        }
    }

    /**
     * Arguments differ from login: index 0 is the channel string and index 1 the order map. Checks
     * run in order: third-party handler, then wx (only with a weChat helper), alipay, chinaums and
     * sand. An unknown channel is dropped, and the ChinaUMS result arrives later in
     * onActivityResult.
     */
    @Override
    public void UnifiedPay(int callbackId, List jsonList) {
        String channel = (String)jsonList.get(0);
        Map<String, String> paramMap = (Map<String, String>)jsonList.get(1);
        if(m3rdParty != null){
            m3rdParty.Pay(callbackId, (Map) paramMap);
        }else if(channel.equals("wx") && weChat != null){
            WeChat("Pay", callbackId, paramMap);
        }else if(channel.equals("alipay")){
            Alipay("Pay", callbackId, paramMap);
        }else if (channel.equals("chinaums")){
            chinaUMS.pay(paramMap);
        }else if(channel.equals("sand")){
            sand.pay(paramMap);
        }
    }

    /**
     * Results with no Intent are ignored. Every other result, whatever its requestCode, goes to
     * chinaUMS; resultString is null when the intent has no extras or no pay_result entry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }

        Bundle bundle = data.getExtras();
        String resultString = bundle == null ? null : bundle.getString("pay_result");
        chinaUMS.umspayResult(resultString);
    }

    @Override
    public void usrReg() {
        super.usrReg();
        if(adSDK == 1){
            // Reports a registration event to the ad SDK only when that SDK is enabled.
            PAPActionHelper.onEventRegister(0, true);
        }
    }

    @Override
    public void usrPay(List jsonList) {
        super.usrPay(jsonList);
        // The price is read and cast even when adSDK is off, so index 0 must always be an Integer.
        // Integer division drops the remainder, e.g. 1999 is reported as 19.
        int price = (int)jsonList.get(0);
        if(adSDK == 1){
            PAPActionHelper.onEventOrderWay(-1, price/100, true);
        }
    }

    /**
     * The three page openers share one pattern. uid is read before the flag check, so a missing or
     * non-Integer uid fails even when the growth SDK is off. On success the returned URL opens
     * through OpenWindow with callback id 0, and errors are ignored.
     */
    @Override
    public void openActivityPage(List jsonList) {
        super.openActivityPage(jsonList);
        Map<String, Object> paramMap = (Map<String, Object>)jsonList.get(0);
        int uid = (int)paramMap.get("uid");
        if(shareSDK == 1) {
            new HyGrowingXOpenGetActivityPageUrl(this, String.valueOf(uid), new HyGrowingXOpenGetActivityPageUrlListener() {
                @Override
                public void onGetActivityPageUrlSuccess(int successCode, String url) {
                    myLog("GetActivityPageUrl:" + url);
                    OpenWindow(0, Collections.singletonList(url));
                }

                @Override
                public void onGetActivityPageUrlError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void openMissionPage(List jsonList) {
        super.openMissionPage(jsonList);
        Map<String, Object> paramMap = (Map<String, Object>)jsonList.get(0);
        int uid = (int)paramMap.get("uid");
        if(shareSDK == 1) {
            // Same flow as openActivityPage, with the mission-center URL as the result.
            new HyGrowingXOpenGetMissionCenterPageUrl(this, String.valueOf(uid), new HyGrowingXOpenGetMissionCenterPageUrlListener() {
                @Override
                public void onGetMissionCenterPageUrlSuccess(int successCode, String url) {
                    myLog("GetMissionCenterPageUrl:" + url);
                    OpenWindow(0, Collections.singletonList(url));
                }

                @Override
                public void onGetMissionCenterPageUrlError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void openShopPage(List jsonList) {
        super.openShopPage(jsonList);
        Map<String, Object> paramMap = (Map<String, Object>)jsonList.get(0);
        int uid = (int)paramMap.get("uid");
        if(shareSDK == 1) {
            // Same flow as openActivityPage, with the reward-page URL as the result.
            new HyGrowingXOpenGetRewardPageUrl(this, String.valueOf(uid), "", new HyGrowingXOpenGetRewardPageUrlListener() {
                @Override
                public void onGetRewardPageUrlSuccess(int successCode, String url) {
                    myLog("GetRewardPageUrl:" + url);
                    OpenWindow(0, Collections.singletonList(url));
                }

                @Override
                public void onGetRewardPageUrlError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void missionCompleted(List jsonList) {
        super.missionCompleted(jsonList);
        Map<String, Object> paramMap = (Map<String, Object>)jsonList.get(0);
        int uid = (int)paramMap.get("uid");
        // missionId must be a String in the map. Success is only logged and nothing is sent back
        // to the page.
        String missionId = (String)paramMap.get("missionId");
        if(shareSDK == 1) {
            new HyGrowingXOpenReportFinishMission(String.valueOf(uid), missionId, new HyGrowingXOpenReportFinishMissionListener() {
                @Override
                public void onReportFinishMissionSuccess(int successCode) {
                    myLog("FinishMissionSuccess:任务完成上报成功");
                }

                @Override
                public void onReportFinishMissionError(int errorCode, String errorMsg) {
                }
            });
        }
    }
}
