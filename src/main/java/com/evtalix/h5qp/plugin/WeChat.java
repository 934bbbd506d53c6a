/*
 * Bridges web-page requests to the WeChat OpenSDK and routes the SDK's answers back to the page.
 * onWeChatEvent is the entry point: it checks that WeChat is installed, refuses while callbackId
 * is non-zero, then dispatches to Login, Pay, Share or OpenMiniProgram, and each of these builds
 * an SDK request and sends it through wxapi. Answers arrive when an Intent is passed to
 * handleIntent, which lets the SDK call onResp. onResp maps the result to Call3rdError or
 * Call3rdSuccess for the stored callbackId. callbackId and m_bLogin link a request to its
 * response; onResp never clears callbackId, and within this class only ResetCallbackId sets it
 * back to 0.
 */
package com.evtalix.h5qp.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class WeChat implements IWXAPIEventHandler
{
    private IWXAPI wxapi;
    private BaseWebViewActivity mActivity;

    /**
     * Time in epoch milliseconds before which a repeated Login is refused; Login sets it 30
     * seconds ahead.
     */
    private long nextCallTime = 0;

    /**
     * True from sending a SendAuth request until the next response that is not a mini-program
     * return; it tells onResp that a success carries an auth code.
     */
    private boolean m_bLogin = false;
    /**
     * Id of the JavaScript callback awaiting a WeChat response; 0 means none, and onWeChatEvent
     * refuses new commands otherwise.
     */
    private int callbackId=0;

    public WeChat(Context context, String appId, BaseWebViewActivity activity)
    {
        // The last argument asks the SDK to check the app signature; the app must also be
        // registered before requests are sent.
        wxapi = WXAPIFactory.createWXAPI(context, appId, true);
        wxapi.registerApp(appId);
        mActivity = activity;
    }

    // 重置callbackId
    public void ResetCallbackId() {
        callbackId = 0;
    }

    public int GetCallbackId() {
        return callbackId;
    }

    // 检查CallbackId
    public boolean checkErrorId(int _callbackId) {
        // True only when the argument equals the pending id, e.g. pending 12 and argument 12.
        if (callbackId == _callbackId) {
            return true;
        } else {
            return false;
        }
    }

    public void handleIntent(Intent intent)
    {
        // The SDK parses WeChat's returned intent and calls onReq or onResp on this object.
        wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp)
    {
        JSONObject resdata = new JSONObject();
        // 从小程序返回
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM)
        {
            WXLaunchMiniProgram.Resp r = (WXLaunchMiniProgram.Resp) resp;
            String extraData = r.extMsg;
            mActivity.myLog("miniprogram is back : "+extraData);
        }else{
            // Any answer ends the pending operation, so a login's flag never outlives it.
            boolean bLogin = m_bLogin;
            m_bLogin = false;
            // Codes sent to the page: 3 when authorisation is denied, 2 when the user cancels, 1
            // on a general failure, 4 with the SDK's errStr for any other non-OK code.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    mActivity.Call3rdError(callbackId, "wx", 3, "用户拒绝授权！");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    mActivity.Call3rdError(callbackId, "wx", 2, "用户取消操作！");
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    mActivity.Call3rdError(callbackId, "wx", 1, "操作发生异常！");
                    break;
                default:
                    if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                        mActivity.Call3rdError(callbackId, "wx", 4, resp.errStr);
                    } else{
                        // An exception while building or sending the success is only printed, and
                        // no error is reported, so the page then gets no answer.
                        try{
                            // Only a login response is cast to SendAuth.Resp; pay or share
                            // successes send an empty object.
                            if(bLogin){
                                resdata.put("code", ((SendAuth.Resp) resp).code);
                            }
                            mActivity.Call3rdSuccess(callbackId, "wx", resdata);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    public void onWeChatEvent(String cmd, int _callbackId, Map<String, Object> params)
    {
        // Installation is checked first, so a missing app yields code 5 even while another
        // operation is pending.
        if(!wxapi.isWXAppInstalled()){
            mActivity.Call3rdError(_callbackId, "wx", 5, "请先安装微信！");
            return;
        }
        // Any pending id blocks a new command with code 6; an unrecognised cmd passes through the
        // chain below without any answer.
        if(callbackId!=0)
        {
            mActivity.Call3rdError(_callbackId, "wx", 6, "请勿重复操作！");
            return;
        }
        if (cmd.equals("Login")) {
            Login(_callbackId, params);
        } else if (cmd.equals("Pay")) {
            Pay(_callbackId, params);
        } else if (cmd.equals("Share")) {
            Share(_callbackId, params);
        } else if (cmd.equals("OpenMiniProgram")) {
            OpenMiniProgram(_callbackId, params);
        }
    }

    /**
     * Maps a scene name to the SDK constant; null or any unrecognised name falls back to a chat
     * session, e.g. "moments" becomes WXSceneSession.
     */
    private int getMsgScene(String scene){
        if(scene==null){
            return SendMessageToWX.Req.WXSceneSession;
        }else{
            if(scene.equals("session")) {
                return SendMessageToWX.Req.WXSceneSession;
            } else if(scene.equals("timeline")) {
                return SendMessageToWX.Req.WXSceneTimeline;
            } else if(scene.equals("favorite")) {
                return SendMessageToWX.Req.WXSceneFavorite;
            } else {
                return SendMessageToWX.Req.WXSceneSession;
            }
        }

    }

    private int getCallbackId(Map<String, Object> params){
        return Integer.valueOf((String) params.get("callbackId"));
    }

    // 微信登录
    @SuppressWarnings("SpellCheckingInspection")
    private void Login(int _callbackId, Map<String, Object> params){
        // Refuses only when a call is pending and its 30-second window has not yet passed; both
        // conditions must hold.
        if (callbackId!=0 && nextCallTime > System.currentTimeMillis()) {
            mActivity.Call3rdError(_callbackId, "wx", 5, "正在登录中！");
            return;
        }
        m_bLogin = true;
        callbackId = _callbackId;
        nextCallTime = System.currentTimeMillis() + 30000;   //锁屏30秒防止重复调用
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state echoes the callback id as a string, e.g. 42 becomes "42".
        req.state = String.valueOf(callbackId);
        wxapi.sendReq(req);
    }

    // 微信支付
    private void Pay(int _callbackId, Map<String, Object> params)
    {
        // All payment fields come from the nested "pay" map, and only that map's absence is
        // checked; timestamp must be an Integer, e.g. 123 becomes "123".
        Map pays = (Map) params.get("pay");
        if (pays==null) {
            mActivity.Call3rdError(_callbackId, "wx", 5, "参数不全！");
            return;
        }
        // Claimed before sending so that onResp answers this caller.
        callbackId = _callbackId;
        PayReq request = new PayReq();
        request.appId = (String) pays.get("appid");
        request.partnerId = (String) pays.get("partnerid");
        request.prepayId= (String) pays.get("prepayid");
        request.packageValue = (String) pays.get("package");
        request.nonceStr = (String) pays.get("noncestr");
        request.timeStamp= String.valueOf((Integer) pays.get("timestamp"));
        request.sign = (String) pays.get("sign");
        wxapi.sendReq(request);
    }

    // 微信分享
    private void Share(int _callbackId, Map<String, Object> params)
    {
        String type = (String) params.get("type"); // 分享类型
        if (type==null) {
            mActivity.Call3rdError(_callbackId, "wx", 5, "参数不全！");
            return;
        }
        // Claimed before dispatching on type so that the response for any share variant reaches
        // this callback.
        callbackId = _callbackId;
        if (type.equals("text")) {
            ShareText(_callbackId, params);
        } else if (type.equals("url")) {
            ShareUrl(_callbackId, params);
        } else if (type.equals("image")) {
            ShareImage(_callbackId, params);
        } else {
            mActivity.Call3rdError(_callbackId, "wx", 5, "参数不全！");
        }
    }

    /**
     * Appends name to gamePath and returns the result only when its canonical path stays inside
     * the canonical gamePath; otherwise, or on an I/O error, it returns null. Example: gamePath
     * "/data/g/" with "a/b.png" gives "/data/g/a/b.png", while "../x.png" gives null.
     */
    private String resolveGameFile(String name) {
        try {
            String path = mActivity.gamePath + name;
            String base = new File(mActivity.gamePath).getCanonicalPath();
            // Appending the separator stops a sibling such as "/data/gx" from matching the prefix
            // "/data/g".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (new File(path).getCanonicalPath().startsWith(prefix)) {
                return path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String buildTransaction(final String type) {
        // Tags a request with its type and the current milliseconds, e.g. "text" at 1000 gives
        // "text1000"; a null type gives only the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // 纯文本分享
    private void ShareText(int _callbackId, Map<String, Object> params)
    {
        String scene = (String) params.get("scene"); // 分享场景
        String text = (String) params.get("text"); // 分享文本
        // 填装WXTextObject
        WXTextObject textObj = new WXTextObject();
        textObj.text =text;
        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.mediaObject = textObj;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.scene = getMsgScene(scene);
        req.message = msg;
        wxapi.sendReq(req);
    }

    // 网页分享
    private void ShareUrl(int _callbackId, Map<String, Object> params){
        String scene = (String) params.get("scene"); // 分享场景
        String webUrl = (String) params.get("url"); // 分享到网页的网址
        String title = (String) params.get("title"); // 分享到网页的标题
        String desc = (String) params.get("desc"); // 分享到网页的内容
        String img = (String) params.get("img"); // 分享到网页的图片
        // All four fields are required; the image must also resolve inside gamePath and decode, or
        // code 6 is reported.
        if (webUrl==null || title==null || desc==null || img==null) {
            mActivity.Call3rdError(_callbackId, "wx", 5, "参数不全！");
            return;
        }
        String imgFile = resolveGameFile(img);
        Bitmap imgbitMap = imgFile == null ? null : SysTools.getImageFromFile(imgFile);
        if(imgbitMap==null){
            mActivity.Call3rdError(_callbackId, "wx", 6, "缩略图不存在");
            return;
        }
        // 填装WXWebpageObject
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = SysTools.bmpToByteArray(imgbitMap, true);
        // 返回分享请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.scene = getMsgScene(scene);
        req.message = msg;
        wxapi.sendReq(req);
    }

    // 图片分享
    private void ShareImage(int _callbackId, Map<String, Object> params)
    {
        String scene = (String) params.get("scene"); // 分享场景
        String imgPath = (String) params.get("img");
        String base64Data = (String) params.get("base64Data"); // 采用图片的base64
        Integer thumb_scale = (Integer) params.get("thumb_scale"); // 缩略图缩放百分比
        // When both are given, the file path wins and base64Data is ignored.
        if (imgPath==null && base64Data == null) {
            mActivity.Call3rdError(_callbackId, "wx", 5, "参数不全！");
            return;
        }
        Bitmap imgbitMap = null;
        if (imgPath!=null){
            String imgFile = resolveGameFile(imgPath);
            if (imgFile != null) {
                imgbitMap = SysTools.getImageFromFile(imgFile);
            }
        } else if (base64Data!=null){
            // Base64.decode throws IllegalArgumentException on malformed input; data that is not
            // an image decodes to null and is reported with code 6.
            byte[] bytes=Base64.decode(base64Data, Base64.DEFAULT);
            imgbitMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if(imgbitMap==null){
            mActivity.Call3rdError(_callbackId, "wx", 6, "缩略图不存在");
            return;
        }
        // Zero, negative or missing scales default to 10 percent; e.g. a 1080x1920 image at 10
        // gives a 108x192 thumbnail, using integer division.
        if (thumb_scale==null||thumb_scale<=0)
            thumb_scale = 10;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXImageObject(imgbitMap);

        Bitmap thumbBmp = Bitmap.createScaledBitmap(imgbitMap, imgbitMap.getWidth() * thumb_scale/100, imgbitMap.getHeight() * thumb_scale/100 , true);
        // The thumbnail is scaled from the full bitmap first, so this recycle must come after
        // createScaledBitmap.
        imgbitMap.recycle();
        msg.thumbData = SysTools.bmpToByteArray(thumbBmp, true);  // 设置缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.scene = getMsgScene(scene);
        req.message = msg;
        wxapi.sendReq(req);
    }

    // 打开微信小程序
    private void OpenMiniProgram(int _callbackId, Map<String, Object> params){
        String miniId = (String) params.get("miniId"); // 小程序id
        String miniPath = (String) params.get("miniPath"); // 小程序拉起路径
        // miniType must be present as an Integer, because unboxing a missing value throws
        // NullPointerException; this command does not claim callbackId, and its return is only
        // logged by onResp.
        int miniType = (Integer) params.get("miniType"); // 小程序打开版本

        final WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = miniId; // 填小程序原始id
        req.path = miniPath;                  //拉起小程序页面的路径
        req.miniprogramType = miniType;
        wxapi.sendReq(req);
    }
}
