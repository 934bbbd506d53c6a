/*
 * Exercises the growth SDK wiring, TalkingData, PAP and Bugly in the launcher under Robolectric,
 * using the stub server rule for config, pages and pictures. Each test starts MainActivity after
 * setting manifest meta-data. It then drives the page bridge with request or calls the SDK's
 * public classes directly, and checks shared preferences, started intents, H5qp logs and the
 * strings that listeners add to got. setConfigIds runs before every launch, so the config already
 * carries non-empty ids. clearProxy undoes the JVM-wide proxy properties that growthApp sets.
 */
package com.dl.plane;

import static com.dl.plane.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.dorlenex.hygrowingxopensdk.entity.ActivityStatusBean;
import com.dorlenex.hygrowingxopensdk.entity.UserInfoBean;
import com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing.*;
import com.dorlenex.hygrowingxopensdk.interfoot.*;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.evtalix.h5qp.InsideWebView;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


/** TalkingData, PAP and Bugly; the growth SDK in the app and its public calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class GrowthAnalyticsTest {
    /**
     * Serves config.json from its data folder and the growth pages under growing/, and gives the
     * port that the proxy settings and Bugly point at.
     */
    @Rule public StubServer server = new StubServer();
    /** Every answer a listener got, as "callback:args". */
    private final List<String> got = new ArrayList<>();

    /**
     * Runs before each test's launch, so the app reads the edited config; the first test asserts
     * td_cfg as the TalkingData appId.
     */
    @Before
    public void setConfigIds() throws Exception {
        File config = new File(server.data, "config.json");
        edit(config, "\"talkingDataId\": \"\"", "\"talkingDataId\": \"td_cfg\"");
        edit(config, "\"buglyId\": \"\"", "\"buglyId\": \"bugly_cfg\"");
    }

    @After
    public void clearProxy() {
        // The https proxy properties are JVM-wide system properties, so leaving them set would
        // route later tests' https traffic to this test's server port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * The launcher with the growth SDK on (appKey from meta-data, the inner SDK's pages and pictures on
     * the stub server), and its game web view. The SDK's plugin update check (an https .example host)
     * goes through a loopback proxy and must fail quietly.
     */
    private MainActivity growthApp(String key) throws Exception {
        // Set before the activity is built, so the SDK's https update check goes to the loopback
        // stub server and fails there instead of leaving the machine.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        // Meta-data is set before buildActivity because onCreate and the SDK read it at startup;
        // the base URL makes every inner page URL start with server.url() + "growing/".
        setMeta("appinfo.sharesdk", 1);
        setMeta("appinfo.growingkey", key);
        setMeta("hygrowingx.baseurl", server.url() + "growing/");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the launcher on to the game so that a.webView exists for later request calls; idle
        // drains the main looper first.
        a.willEnterGame();
        idle();
        // Waits until the SDK has logged the failed update check, so no background work from
        // startup is still running when the test makes its own calls.
        until(() -> ShadowLog.getLogsForTag("HyGrowingXOpenUtils").stream()
                .anyMatch(l -> l.msg.startsWith("startUpdateRemote failed")), 20);
        return a;
    }

    /**
     * Builds a JSON object from alternating key and value arguments: obj("uid", 19, "missionId",
     * "m1") gives {uid:19, missionId:"m1"}; an odd count throws at kv[i + 1].
     */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Collects the H5qp log messages that start with prefix, with the prefix cut off; for
     * "GetRewardPageUrl:" this leaves just the URL that was logged.
     */
    private static List<String> logged(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("H5qp")) {
            if (item.msg.startsWith(prefix)) out.add(item.msg.substring(prefix.length()));
        }
        return out;
    }

    @Test
    public void talkingDataPapAndBuglyFollowConfigAndPageRequests() throws Exception {
        // adsdk switches on the PAP path; it must be set before the activity is built, since PAP
        // starts in onCreate.
        setMeta("appinfo.adsdk", 1);
        // Set before the launch, so any upload Bugly starts during startup already goes to the
        // stub server.
        CrashReport.setHttpProxy("127.0.0.1", server.port()); // Bugly's uploads stay on loopback
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // PAP starts in onCreate with the manifest's pddid
        assertEquals("10001", a.getSharedPreferences("pap", Context.MODE_PRIVATE).getString("appId", null));
        // the config's talkingDataId (and buglyId) are taken up on the way to the game
        until(() -> a.webView != null, 60);
        SharedPreferences td = a.getSharedPreferences("talkingdata", Context.MODE_PRIVATE);
        assertEquals("td_cfg", td.getString("appId", null));
        assertEquals("td_", td.getString("channelId", null));

        // A page request overrides the config's appId, so the same preferences now show td_page
        // instead of td_cfg.
        request(a.webView, "initTalkingData", 1, "td_page");
        assertEquals("td_page", td.getString("appId", null));

        // Registration signs the user in under the device id, which is why account must equal
        // deviceId.
        request(a.webView, "usrReg", 2);
        assertNotNull(td.getString("deviceId", null));
        assertEquals(td.getString("deviceId", null), td.getString("account", null));
        // The price argument 1999 is in fen and becomes the order event checked next.
        request(a.webView, "usrPay", 3, 1999);

        // a register event, then the order in yuan (price in fen / 100, remainder dropped)
        assertEquals("[{\"event\":\"register\",\"type\":0,\"success\":true},"
                + "{\"event\":\"order\",\"type\":-1,\"amount\":19,\"success\":true}]",
                a.getSharedPreferences("pap", Context.MODE_PRIVATE).getString("events", null));
    }

    @Test
    public void growthSdkStartsAtLaunchAndAnswersThePageRequests() throws Exception {
        // A distinct key per test lets every URL assertion prove that it was built from this
        // launch's appKey.
        MainActivity a = growthApp("key19");
        // the page opens in the in-app browser, at the URL the inner SDK made with this launch's appKey
        request(a.webView, "openActivityPage", 1, obj("uid", 19));
        // openActivityPage answers by starting InsideWebView, so the intent's url extra is the
        // page the inner SDK built; uid 19 reappears as applicationId=19.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(InsideWebView.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.url() + "growing/activity?appKey=key19&applicationId=19", browser.getStringExtra("url"));
        request(a.webView, "openMissionPage", 2, obj("uid", 19));
        request(a.webView, "openShopPage", 3, obj("uid", 19));
        request(a.webView, "missionCompleted", 4, obj("uid", 19, "missionId", "m1"));
        // The mission and reward pages are only logged under H5qp, so logged(...) is how their
        // URLs are checked; one FinishMissionSuccess line shows the missionCompleted request
        // reached the SDK once.
        assertTrue(logged("GetMissionCenterPageUrl:").get(0).endsWith("mission?appKey=key19&userId=19"));
        assertTrue(logged("GetRewardPageUrl:").get(0).matches(".*reward\\?appKey=key19&.*19.*"));
        assertEquals(1, logged("FinishMissionSuccess").size());

        request(a.webView, "usrLogin", 5, obj("loginType", "phone", "phone", "13800000019", "uid", 19));
        // the login reached the inner SDK: it now holds the user
        new HyGrowingXOpenGetUserInfo("19", new HyGrowingXOpenGetUserInfoListener() {
            public void onGetUserInfoSuccess(int type, UserInfoBean u) { got.add(u.getUserId() + "," + u.getInviteCode() + "," + u.getPhone()); }
            public void onGetUserInfoError(int code, String msg) { got.add("error:" + msg); }
        });
        // The user info arrives on the main looper, so got stays empty until idle runs it.
        idle();
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("19,") && got.get(0).contains("13800000019"));
    }

    @Test
    public void publicCallsReachTheirListenersWithTheInnerSdksAnswers() throws Exception {
        MainActivity a = growthApp("key20");
        // Each call below starts its request on construction; their answers come back on the main
        // looper during the single idle.
        new HyGrowingXOpenGetInviteCode("u20", new HyGrowingXOpenGetInviteCodeListener() {
            public void onGetInviteCodeSuccess(int type, String code) { got.add("code:" + code); }
            public void onGetInviteCodeError(int code, String msg) { got.add("error:" + msg); }
        });
        new HyGrowingXOpenReportInviteCode("u20", "ABC123", new HyGrowingXOpenReportInviteCodeListener() {
            public void onReportInviteCodeSuccess(int type, String code) { got.add("reported:" + code); }
            public void onReportInviteCodeError(int code, String msg) { got.add("error:" + msg); }
        });
        // The listener is null, so this call adds nothing to got; its values appear in the user
        // info answer that comes next, at index 2.
        new HyGrowingXOpenUpdateUser("u20", "http://a/p.png", "Nick", "INV", "138", "x", 1234L, null);
        new HyGrowingXOpenGetUserInfo("u20", new HyGrowingXOpenGetUserInfoListener() {
            public void onGetUserInfoSuccess(int type, UserInfoBean u) {
                got.add("user:" + u.getUserId() + "," + u.getAvatarUrl() + "," + u.getNickName() + "," + u.getInviteCode()
                        + "," + u.getPhone() + "," + u.getExtra() + "," + u.getExpireTime());
            }
            public void onGetUserInfoError(int code, String msg) { got.add("error:" + msg); }
        });
        new HyGrowingXOpenUpdateActivityStatus("act1", "done", new HyGrowingXOpenUpdateActivityStatusListener() {
            public void onUpdateActivityStatusSuccess(int type, ActivityStatusBean s) { got.add("status:" + s.getId() + "," + s.getStatus()); }
            public void onUpdateActivityStatusError(int code, String msg) { got.add("error:" + msg); }
        });
        // A one-slot array lets the anonymous listener hand its view out of the callback for the
        // assertSame check further on.
        final View[] shown = new View[1];
        HyGrowingXOpenGetMissionCenterView center = new HyGrowingXOpenGetMissionCenterView(a, "u20", new HyGrowingXOpenGetMissionCenterViewListener() {
            public void onGetMissionCenterViewSuccess(int progress, String type, View view) { shown[0] = view; got.add("view:" + progress); }
            public void onGetMissionCenterViewError(int code, String msg) { got.add("error:" + msg); }
        });
        idle();

        // Five entries: the update call has no listener, so only five of the six calls answer, in
        // the order they were made.
        assertEquals(got.toString(), 5, got.size());
        // The invite code is the inner SDK's own, so only its form is checked: eight hexadecimal
        // digits.
        assertTrue(got.get(0), got.get(0).matches("code:[0-9A-F]{8}"));
        assertEquals("reported:ABC123", got.get(1));
        assertEquals("user:u20,http://a/p.png,Nick,INV,138,x,1234", got.get(2));
        assertEquals("status:act1,done", got.get(3));
        assertEquals("view:100", got.get(4));

        // the mission center view is the open SDK's web view; it reloads and reports deep links
        WebView view = HyGrowingXOpenGetMissionCenterView.getWebView();
        assertSame(shown[0], view);
        // The view loaded the mission page for key20 and user u20, which matches the URL that the
        // inner SDK builds for the page request.
        assertEquals(server.url() + "growing/mission?appKey=key20&userId=u20", shadowOf(view).getLastLoadedUrl());
        center.refreshWebView();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        HyGrowingXOpenJumpDeepLink.isJumpDeepLinkSuccess((ok, url) -> got.add("jump:" + ok + "," + url));
        // Returning true means the view's client handled the deep link itself and the page does
        // not navigate.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://dl/business"));
        assertEquals("jump:true,weixin://dl/business", got.get(got.size() - 1));

        // a share picture comes as the bitmap fetched from the URL the inner SDK made for its picId
        new HyGrowingXOpenGetPicToShare(a, "pic1", new HyGrowingXOpenGetPicToShareListener() {
            public void onGetPicToShareSuccess(int type, List<Bitmap> list) { got.add("pics:" + list.get(0).getWidth() + "x" + list.get(0).getHeight()); }
            public void onGetPicToShareError(int code, String msg) { got.add("error:" + msg); }
        });
        // Seven entries: the five listener answers, the jump line and the picture; the picture
        // needs a network fetch, so it is waited for rather than idled for.
        until(() -> got.size() == 7, 10);
        assertEquals("pics:64x64", got.get(6));
    }

    @Test
    public void unmappableJsonAndInnerErrorsEndInTheErrorCallback() throws Exception {
        growthApp("key21");
        HyGrowingXOpenGetUserInfoListener open = new HyGrowingXOpenGetUserInfoListener() {
            public void onGetUserInfoSuccess(int type, UserInfoBean u) { got.add("user:" + u.getUserId()); }
            public void onGetUserInfoError(int code, String msg) { got.add(code + ":" + msg); }
        };
        // convert wraps the open listener in the inner SDK's form; calling its success with JSON
        // whose expireTime is "soon" forces a mapping failure.
        HyGrowingXOpenConvertListenerTools.convert(open)
                .onGetUserInfoSuccess(6, new org.json.JSONObject("{\"userId\":\"u21\",\"expireTime\":\"soon\"}"));
        assertEquals(1, got.size());
        // The failed mapping goes to onGetUserInfoError, with the type 6 passed as the code and
        // the exception text as the message.
        assertTrue(got.get(0), got.get(0).startsWith("6:org.json.JSONException"));

        // an inner SDK error reaches the open listener unchanged
        new HyGrowingXOpenReportFinishMission("u21", "", new HyGrowingXOpenReportFinishMissionListener() {
            public void onReportFinishMissionSuccess(int type) { got.add("finished"); }
            public void onReportFinishMissionError(int code, String msg) { got.add(code + ":" + msg); }
        });
        // The empty missionId is refused by the inner SDK, and its code -2 and message reach the
        // open listener without change.
        idle();
        assertEquals("-2:missionId is empty", got.get(1));
    }
}
