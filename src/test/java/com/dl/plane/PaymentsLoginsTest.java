/*
 * Drives the page's login, pay and share requests through each provider path and checks the
 * answers that reach the page. WeChat is installed into the shadow package manager with a
 * signature read from the open SDK's own classes. The request the SDK sends is parsed back from
 * the started intent, and a reply is sent through the SDK's sender into the app's entry
 * activities. The other providers either get their started intents checked or are fed activity
 * results and proxied network traffic. The channel plugin tests set appinfo.sdk and show that one
 * operation is pending at a time and that an error frees it.
 */
package com.dl.plane;

import static com.dl.plane.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dl.plane.wxapi.*;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.*;
import com.tencent.smtt.sdk.WebView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.*;

/** WeChat, Alipay, ChinaUMS, Sand, Shanyan and the channel plugin answer the page's requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class PaymentsLoginsTest {
    /**
     * The stub server's config.json is edited before each launch, and its data supplies the page
     * that start() waits for.
     */
    @Rule public StubServer server = new StubServer();

    /** StartupTest's server data with a WeChat app id, so the app makes its WeChat object. */
    @Before
    public void setWeChatAppId() throws Exception {
        // With a non-empty wxAppId the app creates its WeChat object; the same id appears in the
        // reply's content and in PAY.
        edit(new File(server.data, "config.json"), "\"wxAppId\": \"\"", "\"wxAppId\": \"wx5e1f\"");
    }

    private static MainActivity start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the config fetch and the page load, so requests go to a ready bridge.
        until(() -> a.webView != null && lastUrl(a.webView) != null, 60);
        return a;
    }

    /** The page's arguments; fastjson reads single quotes. */
    private static JSONObject json(String s) {
        return JSON.parseObject(s);
    }

    private static Intent started() {
        // Reads from the application shadow, so activities started from the entry activities or
        // the open SDK are seen as well.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** WeChat as the open SDK checks it: its certificate (read from the SDK's own check) and its pay entry. */
    private static void installWeChat() throws IOException {
        byte[] check;
        try (InputStream in = PaymentsLoginsTest.class.getClassLoader().getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")) {
            check = in.readAllBytes();
        }
        // Read as ISO-8859-1 so that every byte of the class file becomes one char and the hex
        // text embedded in it can be matched as a string.
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(check, StandardCharsets.ISO_8859_1));
        assertTrue(cert.find());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[] {new Signature(cert.group())};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.applicationInfo.metaData = new Bundle();
        // The open SDK reads this meta-data to find WeChat's pay entry, so pay requests need it
        // along with the matching signature.
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
    }

    /** The request the open SDK handed to WeChat. */
    private static Bundle toWeChat() {
        Intent sent = started();
        // Taking the next started activity also removes it from the queue, so each toWeChat call
        // consumes exactly one outgoing request.
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return sent.getExtras();
    }

    /** WeChat answers: the open SDK's sender makes the intent that starts our entry activity. */
    private static void reply(Class<? extends Activity> entry, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.dl.plane";
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=wx5e1f";
        args.bundle = new Bundle();
        // The response is serialised into the bundle that the sender puts into the intent it
        // starts.
        resp.toBundle(args.bundle);
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        // The token extra is the value the entry activity's handleIntent checks before it accepts
        // an intent as coming from WeChat.
        Intent intent = started().putExtra("wx_token_key", "com.tencent.mm.openapi.token"); // handleIntent's "from WeChat"
        Robolectric.buildActivity(entry, intent).setup();
        idle();
    }

    /** The page's startEvent for each request; the main looper runs only after the last. */
    private static void requestAtOnce(WebView x5, String... events) throws Exception {
        // Calls the bridge's startEvent directly, without idling between events, so the second
        // request arrives while the first is still pending.
        Object bridge = shadowOf(inner(x5)).getJavascriptInterface("gbxBridge");
        Method m = bridge.getClass().getMethod("startEvent", String.class);
        m.setAccessible(true);
        // Single quotes are swapped for double quotes because startEvent gets the raw JSON text.
        for (String e : events) m.invoke(bridge, e.replace('\'', '"'));
        idle();
    }

    private static final JSONObject WX = json("{'channel':'wx'}");
    /**
     * The numeric timestamp must arrive in the PayReq as the string "1700000000".
     */
    private static final JSONObject PAY = json("{'pay':{'appid':'wx5e1f','partnerid':'p1','prepayid':'wx2018',"
            + "'package':'Sign=WXPay','noncestr':'n1','timestamp':1700000000,'sign':'s1'}}");
    private static final JSONObject SHARE = json("{'channel':'wx','type':'text','text':'come play','scene':'timeline'}");

    @Test
    public void weChatLoginCodeReachesThePageThroughWXEntryActivity() throws Exception {
        MainActivity a = start();
        installWeChat();
        request(a.webView, "UnifiedLogin", 7, WX);
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(toWeChat());
        // The login request's state carries the page's callback id, which is how the later reply
        // is matched to request 7.
        assertEquals("7", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-7";
        reply(WXEntryActivity.class, resp);
        JSONObject answer = answer(a.webView, 7);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("auth-7", answer.getJSONObject("data").getString("code"));
    }

    @Test
    public void weChatPayResultReachesThePageThroughWXPayEntryActivity() throws Exception {
        MainActivity a = start();
        installWeChat();
        request(a.webView, "UnifiedPay", 8, "wx", PAY);
        PayReq req = new PayReq();
        req.fromBundle(toWeChat());
        assertEquals("wx2018", req.prepayId);
        // A reply with no fields set is answered with code 0, and the answer's data has no code
        // key.
        assertEquals("1700000000", req.timeStamp);

        reply(WXPayEntryActivity.class, new PayResp());
        JSONObject answer = answer(a.webView, 8);
        assertEquals(0, answer.getIntValue("code"));
        assertFalse(answer.getJSONObject("data").containsKey("code"));
    }

    @Test
    public void weChatShareIsAnsweredThroughWXEntryActivity() throws Exception {
        MainActivity a = start();
        installWeChat();
        request(a.webView, "UnifiedShare", 9, SHARE);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(toWeChat());
        // "timeline" in the page's arguments becomes WXSceneTimeline, and the text becomes a
        // WXTextObject.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("come play", ((WXTextObject) req.message.mediaObject).text);

        reply(WXEntryActivity.class, new SendMessageToWX.Resp());
        assertEquals(0, answer(a.webView, 9).getIntValue("code"));
    }

    @Test
    public void weChatRefusesWithoutTheAppWithoutPayDataAndWhileBusy() throws Exception {
        MainActivity a = start();
        request(a.webView, "UnifiedLogin", 1, WX);
        // WeChat is not installed yet, so the login is refused with code 5.
        assertEquals(5, answer(a.webView, 1).getIntValue("code")); // not installed
        installWeChat();
        request(a.webView, "UnifiedPay", 2, "wx", new JSONObject());
        // An empty pay object and an unsupported share type are both refused with code 5 before
        // anything is sent, so neither leaves WeChat busy.
        assertEquals(5, answer(a.webView, 2).getIntValue("code")); // no "pay" data; WeChat stays free
        request(a.webView, "UnifiedShare", 6, json("{'channel':'wx','type':'video'}"));
        assertEquals(5, answer(a.webView, 6).getIntValue("code")); // a share type it has not; WeChat stays free
        request(a.webView, "UnifiedLogin", 3, WX);
        // Login 3 really goes out to WeChat, so WeChat is now busy with it.
        toWeChat();
        request(a.webView, "UnifiedShare", 4, SHARE);
        // A second operation while login 3 is pending is refused with code 6.
        assertEquals(6, answer(a.webView, 4).getIntValue("code")); // busy

        // that error (another id) left login 3 pending: WeChat's answer still reaches it
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        reply(WXEntryActivity.class, cancel);
        // A cancelled login is answered to the page with code 2.
        assertEquals(2, answer(a.webView, 3).getIntValue("code"));
        // and this error, for the pending id, frees WeChat: a pay after the cancelled login is answered
        request(a.webView, "UnifiedPay", 5, "wx", PAY);
        toWeChat();
        reply(WXPayEntryActivity.class, new PayResp());
        assertEquals(0, answer(a.webView, 5).getIntValue("code"));
    }

    @Test
    public void alipayAnswersThePageWithWhatPayTaskReturned() throws Exception {
        MainActivity a = start();
        // Without Alipay PayTask asks Alipay's gateway: non-local connections go to this proxy, which refuses them
        MockWebServer proxy = new MockWebServer();
        ((QueueDispatcher) proxy.getDispatcher()).setFailFast(true);
        proxy.start();
        // The JVM-wide default selector is saved, so it can be put back in finally, whatever the
        // request does.
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Local addresses such as the stub server stay direct; every other host goes
                // through the MockWebServer proxy.
                return List.of("localhost".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", proxy.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            request(a.webView, "UnifiedPay", 11, "alipay", json("{'pay':'app_id=2021&biz_content=%7B%7D&sign=s'}"));
            // PayTask's network work runs off the main thread, so the answer is polled for rather
            // than idled for.
            until(() -> answer(a.webView, 11) != null, 60);
        } finally {
            ProxySelector.setDefault(before);
            proxy.shutdown();
        }
        // Shows that PayTask did try to reach its gateway through the proxy; fail-fast makes the
        // proxy refuse that tunnel.
        assertTrue(proxy.takeRequest().getRequestLine().startsWith("CONNECT mobilegw.alipay.com:443"));
        JSONObject answer = answer(a.webView, 11);
        // The answer's code is the numeric resultStatus that PayTask returned, and msg is its
        // memo.
        assertEquals(4000, answer.getIntValue("code"));
        assertEquals("4000", answer.getJSONObject("data").getString("resultStatus"));
        assertEquals(answer.getJSONObject("data").getString("memo"), answer.getString("msg"));
    }

    @Test
    public void chinaUmsOrderGoesToThePaymentAppAndItsPayResultToThePage() throws Exception {
        MainActivity a = start();
        request(a.webView, "UnifiedPay", 12, "chinaums", json("{'callbackId':12,'payChannel':'02','payData':'tn88'}"));
        Intent order = started();
        assertEquals(Intent.ACTION_VIEW, order.getAction());
        assertEquals("chinaums://pay?channel=02&data=tn88", order.getDataString());

        // A result for request code 11 is ignored and leaves payment 12 pending; only request code
        // 10 carries the pay result.
        shadowOf(a).callOnActivityResult(11, Activity.RESULT_OK, new Intent()); // another result, without extras
        assertNull(answer(a.webView, 12));
        shadowOf(a).callOnActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        JSONObject answer = answer(a.webView, 12);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("success", answer.getJSONObject("data").getString("pay_result"));
        // no longer pending: the next payment goes out, and its cancel is code 2
        request(a.webView, "UnifiedPay", 13, "chinaums", json("{'callbackId':13,'payChannel':'02','payData':'tn89'}"));
        shadowOf(a).callOnActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
        // A "cancel" pay_result is answered with code 2, while "success" gave code 0 with the
        // result in data.
        assertEquals(2, answer(a.webView, 13).getIntValue("code"));
    }

    @Test
    public void sandHandsWeChatAndAlipayOrdersToTheCashierApp() throws Exception {
        MainActivity a = start();
        // agent_bill_time is a number in the page's arguments but comes out as the query string
        // "20240101".
        String order = "'agent_id':'a1','agent_bill_id':'b1','pay_amt':'1.00','agent_bill_time':20240101,";
        request(a.webView, "UnifiedPay", 14, "sand", json("{'pay_channel':'wechat'," + order + "'app_id':'wx5e1f','inputMiniProgramType':2}"));
        Uri wechat = started().getData();
        assertEquals("sandcashier://pay", wechat.getScheme() + "://" + wechat.getHost());
        assertEquals("20240101", wechat.getQueryParameter("agent_bill_time"));
        assertEquals("2", wechat.getQueryParameter("inputMiniProgramType"));

        request(a.webView, "UnifiedPay", 15, "sand", json("{'pay_channel':'alipay'," + order + "'downloadUrl':'http://d/c.apk'}"));
        Uri alipay = started().getData();
        // An alipay order opens a different scheme and host, with channel=alipay and the
        // downloadUrl passed through.
        assertEquals("sandcashier1://hmpay1", alipay.getScheme() + "://" + alipay.getHost());
        assertEquals("alipay", alipay.getQueryParameter("channel"));
        assertEquals("http://d/c.apk", alipay.getQueryParameter("downloadUrl"));
    }

    @Test
    public void shanyanRefusalReachesThePageAndFreesTheLogin() throws Exception {
        MainActivity a = start();
        // Two requests in a row: if the first failure had left the login pending, the second would
        // be answered with 1 instead of 1004.
        for (int id : new int[] {16, 17}) {
            request(a.webView, "UnifiedLogin", id, json("{'channel':'shanyan'}"));
            JSONObject answer = answer(a.webView, id);
            assertEquals(1004, answer.getIntValue("code")); // carrier unreachable, also the second time (not 1, busy)
            assertTrue(answer.getString("msg").contains("cannot be reached"));
        }
    }

    @Test
    public void channelPluginSignsInAndRefusesASecondOperationWhilePending() throws Exception {
        setMeta("appinfo.sdk", "huawei");
        MainActivity a = start();
        // Both events are sent before the main looper runs, so the share reaches the plugin while
        // the login is still pending.
        requestAtOnce(a.webView, "{'name':'UnifiedLogin','callbackId':20,'args':[{'channel':'huawei','userId':'u20'}]}",
                "{'name':'UnifiedShare','callbackId':21,'args':[{'channel':'huawei'}]}");
        assertEquals("u20", answer(a.webView, 20).getJSONObject("data").getString("userId"));
        // The share is refused with code 1 because the login is still pending; the login itself is
        // answered with the userId it was given.
        assertEquals(1, answer(a.webView, 21).getIntValue("code"));

        request(a.webView, "UnifiedLogout", 22, new JSONObject());
        // A logout after the login has finished is answered with 0, so the pending operation was
        // cleared.
        assertEquals(0, answer(a.webView, 22).getIntValue("code"));
    }

    @Test
    public void aChannelPluginThatThrowsAnswersTheErrorAndFreesTheNextOperation() throws Exception {
        setMeta("appinfo.sdk", "vivo");
        MainActivity a = start();
        // The vivo plugin throws when asked to log in; the page gets code 1 with the exception's
        // message.
        request(a.webView, "UnifiedLogin", 25, json("{'channel':'vivo'}"));
        assertEquals(1, answer(a.webView, 25).getIntValue("code"));
        assertTrue(answer(a.webView, 25).getString("msg").contains("not initialised"));
        // The logout is still answered with 0 after the throw, so the failed login did not stay
        // pending.
        request(a.webView, "UnifiedLogout", 26, new JSONObject());
        assertEquals(0, answer(a.webView, 26).getIntValue("code"));
    }

    @Test
    public void channelPluginPayWithoutPayDataIsRefusedAndItsUnpaidErrorReachesThePage() throws Exception {
        setMeta("appinfo.sdk", "huawei");
        MainActivity a = start();
        // A pay without a pay object is refused with code 1 and the resource's parameter message
        // before the plugin is called.
        request(a.webView, "UnifiedPay", 23, "huawei", json("{'callbackId':23}"));
        assertEquals(1, answer(a.webView, 23).getIntValue("code"));
        assertEquals("参数不全！", answer(a.webView, 23).getString("msg"));

        request(a.webView, "UnifiedPay", 24, "huawei", json("{'callbackId':24,'pay':{'productId':'gems'}}"));
        // With pay data present, the plugin's unpaid error reaches the page as code 2.
        assertEquals(2, answer(a.webView, 24).getIntValue("code"));
    }
}
