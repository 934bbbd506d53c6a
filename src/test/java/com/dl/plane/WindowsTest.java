/*
 * Tests the in-app browser, the live and local game windows, and sub-game downloads in the lobby,
 * all under Robolectric. A window opens when a request is sent through the game web view. The
 * intent that MainActivity started is then built into the window's activity. launcher() holds back
 * the normal start-up so only the game view exists, while lobby() runs the full start-up against
 * the stub server. Some tests swap in a MockWebServer that forwards to the stub server but fails
 * and delays the sub-game file. Its latch and server are released after every test.
 */
package com.dl.plane;

import static com.dl.plane.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.view.*;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.*;
import com.evtalix.h5qp.gtea.net.*;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.smtt.sdk.WebView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.*;
import okio.Buffer;
import stubserver.ConfigServer;

/** In-app browser, live and local game windows, sub-game download in the lobby. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class WindowsTest {
    /**
     * Fresh stub server per test, with editable data files.
     */
    @Rule public StubServer server = new StubServer();

    /** The launcher with its game web view, its own start-up flow held back. */
    private static MainActivity launcher() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Removing the queued SPLASH_END keeps the start-up sequence from running on;
        // willEnterGame then creates the game view directly, and idle runs what it posted.
        a.baseHandler.removeMessages(BaseWebViewActivity.SPLASH_END);
        a.willEnterGame();
        idle();
        return a;
    }

    /** The launcher after the whole start-up flow against ConfigServer. */
    private static MainActivity lobby() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> a.webView != null && lastUrl(a.webView) != null, 60);
        return a;
    }

    private static int id(Activity w, String name) {
        // Resolves a view id by name at runtime; getIdentifier returns 0 when none matches.
        return w.getResources().getIdentifier(name, "id", w.getPackageName());
    }

    /** A tap on the floating close button: ACTION_DOWN then ACTION_UP at one point. */
    private static void tap(Activity w) {
        View button = w.findViewById(id(w, "button"));
        Rect r = new Rect();
        ((View) button.getParent()).getGlobalVisibleRect(r);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down time and event time are 0, meta state 0.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.exactCenterX(), r.exactCenterY(), 0));
        }
        idle();
    }

    /** Lets the app's threads and the main looper finish what is under way. */
    private static void settle() throws InterruptedException {
        // About half a second in total, alternating real sleeps with looper idling.
        for (int i = 0; i < 10; i++) { Thread.sleep(50); idle(); }
    }

    private static String referer(WebView x5) {
        // Referer header passed with the last URL load on the wrapped platform web view.
        return shadowOf(inner(x5)).getLastAdditionalHttpHeaders().get("Referer");
    }

    private static String text(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    // in-app browser

    @Test
    public void openWindowShowsThePageWithItsRefererAndTheBarClosesIt() throws Exception {
        MainActivity a = launcher();
        // Request id 1 with the URL and an extra-data object carrying the referer.
        request(a.webView, "OpenWindow", 1, "https://shop.example/pay", JSONObject.parseObject("{'referer':'https://ref.example/'}"));
        // The window is built from the intent the launcher started, so it sees exactly the extras
        // the request produced.
        InsideWebView w = Robolectric.buildActivity(InsideWebView.class, shadowOf(a).getNextStartedActivity()).setup().get();
        WebView x5 = w.findViewById(id(w, "insidewebview"));
        assertEquals("https://shop.example/pay", lastUrl(x5));
        assertEquals("https://ref.example/", referer(x5));

        ((BottomNavigationView) w.findViewById(id(w, "navigation"))).setSelectedItemId(id(w, "navigation_close"));
        assertTrue(w.isFinishing());
    }

    @Test
    public void browserLinksKeepTheRefererAppSchemesGoOutAndSslErrorsCancel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is built by hand, with the extra data as a JSON string.
        Intent open = new Intent(app, InsideWebView.class)
                .putExtra("url", "https://shop.example/").putExtra("extraData", "{\"referer\":\"https://ref.example/\"}");
        InsideWebView w = Robolectric.buildActivity(InsideWebView.class, open).setup().get();
        WebView x5 = w.findViewById(id(w, "insidewebview"));
        android.webkit.WebView v = inner(x5);
        android.webkit.WebViewClient client = shadowOf(v).getWebViewClient();
        ShadowActivity sw = shadowOf(w);

        // Ordinary https links, a payment host included, stay in the view and keep the first
        // page's referer.
        for (String link : new String[] {"https://shop.example/a", "https://shop.example/b", "https://wx.tenpay.com/pay"}) {
            assertTrue(client.shouldOverrideUrlLoading(v, link));
            assertEquals(link, lastUrl(x5));
            assertEquals("https://ref.example/", referer(x5));
        }

        // The app URL is URL-encoded into the scheme parameter, so its inner %3D travels as %253D.
        String payLink = "https://pay.example/h5?scheme=" + URLEncoder.encode("alipays://platformapi/startapp?appId=1&url=x%3D1", "UTF-8");
        client.shouldOverrideUrlLoading(v, payLink);
        Intent out = sw.getNextStartedActivity();
        // Both encoding levels are undone: the %253D ends up as a plain equals sign, giving x=1.
        assertEquals("alipays://platformapi/startapp?appId=1&url=x=1", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The view keeps its last loaded URL; the scheme link is not loaded in it.
        assertEquals("https://wx.tenpay.com/pay", lastUrl(x5));

        client.shouldOverrideUrlLoading(v, "weixin://wap/pay?id=1");
        out = sw.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("weixin://wap/pay?id=1", out.getDataString());

        boolean[] cancelled = {false};
        // The handler records cancel; the error object itself is passed as null.
        client.onReceivedSslError(v, new android.webkit.SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);

        // a page's alert is answered, so its script goes on
        boolean[] answered = {false};
        // The alert is handled and the JsResult confirmed, which the receiver lambda records.
        assertTrue(shadowOf(v).getWebChromeClient().onJsAlert(v, "https://shop.example/", "hi",
                new android.webkit.JsResult(r -> answered[0] = true)));
        assertTrue(answered[0]);

        // no app takes alipays: the link goes to the browser and the window closes
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        client.shouldOverrideUrlLoading(v, payLink);
        // The fallback opens the whole pay link in the browser, and the window finishes.
        assertEquals(payLink, sw.getNextStartedActivity().getDataString());
        assertTrue(w.isFinishing());
    }

    // live window

    @Test
    public void lifeWindowShowsTheUrlAndItsCloseButtonReportsTheGameCode() throws Exception {
        MainActivity a = launcher();
        JSONObject live = JSONObject.parseObject("{'url':'https://live.example/room','dir':'h','gp_code':'g42'}");
        request(a.webView, "OpenLifeWindow", 1, live);
        // The live window starts for a result with request code 998, and the same intent also
        // shows up as the next started activity.
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(998, open.requestCode);
        assertEquals(open.intent, shadowOf(a).getNextStartedActivity());
        // A second open while the first window is open starts nothing.
        request(a.webView, "OpenLifeWindow", 2, live);
        assertNull("one window at a time", shadowOf(a).getNextStartedActivity());

        LiveVideoWebView w = Robolectric.buildActivity(LiveVideoWebView.class, open.intent).setup().get();
        // The X5 view is the first child of mLayout.
        assertEquals("https://live.example/room", lastUrl((WebView) w.mLayout.getChildAt(0)));
        // dir h maps to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, w.getRequestedOrientation());

        tap(w);
        assertTrue(w.isFinishing());
        // Closing sets result code 999.
        assertEquals(999, shadowOf(w).getResultCode());
        // The window's result is fed back to the launcher by hand.
        shadowOf(a).receiveResult(open.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        idle();
        // The page is told the closed window's gp_code.
        assertEquals("g42", called(a.webView, "onLifeWindowClosed"));
        request(a.webView, "OpenLifeWindow", 3, live);
        assertNotNull("closed, so it opens again", shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void lifeWindowOpensAgainAfterClosingWhileAChannelPluginTakesTheResults() throws Exception {
        // Sets a channel value so that, as the test name says, a channel plugin takes the results.
        setMeta("appinfo.sdk", "huawei");
        MainActivity a = launcher();
        JSONObject live = JSONObject.parseObject("{'url':'https://live.example/room','dir':'h','gp_code':'g42'}");
        request(a.webView, "OpenLifeWindow", 1, live);
        Intent open = shadowOf(a).getNextStartedActivity();
        // A result of 999 with gpCode must still free the slot, so the window can open again.
        shadowOf(a).receiveResult(open, 999, new Intent().putExtra("gpCode", "g42"));
        request(a.webView, "OpenLifeWindow", 2, live);
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    // local game window

    private LocalGameWebView openLocal(String resUrl, String path) throws Exception {
        MainActivity a = launcher();
        // mode local names a resource root url, a folder path under the files directory, the game,
        // the page params and the gp_code.
        request(a.webView, "OpenLifeWindow", 1, JSONObject.parseObject("{'mode':'local','url':'" + resUrl + "','path':'" + path
                + "','game':'game1','params':'room=7','gp_code':'g7','dir':'h'}"));
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        LocalGameWebView w = Robolectric.buildActivity(LocalGameWebView.class, open).setup().get();
        // dir h picks the landscape loading page.
        assertEquals("file:///android_asset/release/loading_h.html", lastUrl(w.loadingWebView));
        // Calls onPageFinished directly, so the window goes on as if its loading page had loaded.
        w.loadingWebView.getWebViewClient().onPageFinished(w.loadingWebView, lastUrl(w.loadingWebView));
        return w;
    }

    @Test
    public void localGameWindowDownloadsTheGameLoadsItAndClosesWithTheGameCode() throws Exception {
        LocalGameWebView w = openLocal(server.url() + "res/game1/", "localgame");
        // The game is installed in a folder named by path under the files directory.
        String game = w.getFilesDir() + "/localgame/";
        until(() -> lastUrl(w.webView) != null, 30);

        // the sub-game's folder on the server is the window's resource root: its index.html is loaded
        assertEquals("file://" + game + "index.html#room=7", lastUrl(w.webView));
        assertEquals(text(server.data + "/res/game1/index.html"), text(game + "index.html"));
        // The folder's config.cnf marks game1 as downloaded with 1.
        assertEquals(1, JSONObject.parseObject(text(game + "config.cnf")).getIntValue("game1"));
        List<String> shown = scripts(w.loadingWebView);
        // At least one setProgress call carries a plain decimal number.
        assertTrue(shown.stream().anyMatch(s -> s.matches("javascript:setProgress\\([\\d.]+\\)")));
        assertTrue(shown.get(shown.size() - 1).contains(w.getResString("load_success")));

        tap(w);
        assertTrue(w.isFinishing());
        assertEquals(999, shadowOf(w).getResultCode());
        assertEquals("g7", shadowOf(w).getResultIntent().getStringExtra("gpCode"));
    }

    /**
     * Counts requests for the sub-game's index.html across all dispatcher threads.
     */
    private final AtomicInteger gameHits = new AtomicInteger();
    /**
     * Holds back the second and later answers for that file until released.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private final MockWebServer web = new MockWebServer();

    @After
    public void stopGameServer() throws IOException {
        // Releasing the latch before shutdown lets a held dispatcher thread stop waiting.
        slow.countDown();
        web.shutdown();
    }

    /** ConfigServer's answers, except the game file: 404 first, then held back until slow is released. */
    private String failingFirst() throws IOException {
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                String path = r.getRequestUrl().encodedPath();
                // Only the first request for the game file gets 404, which starts the window's
                // retry.
                if (path.endsWith("game1/index.html") && gameHits.incrementAndGet() == 1) return new MockResponse().setResponseCode(404);
                // Later requests for it wait up to 20 seconds for the latch.
                if (path.endsWith("game1/index.html")) slow.await(20, TimeUnit.SECONDS);
                // Everything else is forwarded: "/res/game1/x" becomes server.url() +
                // "res/game1/x"; any failure answers 500.
                try (InputStream in = new URL(server.url() + path.substring(1)).openStream()) {
                    return new MockResponse().setBody(new Buffer().write(in.readAllBytes()));
                } catch (Exception e) { return new MockResponse().setResponseCode(500); }
            }
        });
        // Port 0 picks a free loopback port.
        web.start(InetAddress.getLoopbackAddress(), 0);
        return web.url("/res/game1/").toString();
    }

    @Test
    public void localGameRetriesAFailedDownloadAndClosingStopsTheQueues() throws Exception {
        LocalGameWebView w = openLocal(failingFirst(), "retry");
        // Two hits: the failed first request, and the retry now held on the latch.
        until(() -> gameHits.get() == 2, 30);
        assertTrue(String.join("\n", scripts(w.loadingWebView)).contains(w.getResString("load_fail")));

        List<DownLoadThread> workers = new ArrayList<>();
        // Reads each queue's private worker list by reflection, to check the workers' loop flags
        // after closing.
        Field f = DownLoadQue.class.getDeclaredField("m_szWorker");
        f.setAccessible(true);
        for (DownLoadQue q : w.downloadQues) workers.addAll((List<DownLoadThread>) f.get(q));
        assertFalse(workers.isEmpty());
        tap(w);
        assertTrue(w.isFinishing());
        // After the close, no worker is still looping.
        for (DownLoadThread t : workers) assertFalse(t.m_bLooping);

        // the file still arriving after the close is not moved in
        File cached = new File(w.getFilesDir() + "/Cache/retry/game/game1/index.html");
        slow.countDown();
        // Waits until the delayed file has fully arrived in the cache.
        until(() -> cached.length() == new File(server.data, "res/game1/index.html").length(), 30);
        settle();
        // The late file is not moved into the retry folder, and no game page is loaded.
        assertFalse(new File(w.getFilesDir() + "/retry/index.html").exists());
        assertNull(lastUrl(w.webView));
    }

    @Test
    public void closingALocalGameWindowCancelsItsScheduledRetry() throws Exception {
        LocalGameWebView w = openLocal(failingFirst(), "cancel");
        until(() -> gameHits.get() == 1, 30);
        settle(); // the failure reached the window, which retries in 3 s
        tap(w);
        // Sleeps past the retry delay, so a retry that was not cancelled would have hit the
        // server.
        Thread.sleep(4000);
        settle();
        // Still only the first request: the close cancelled the retry.
        assertEquals(1, gameHits.get());
    }

    // sub-game download in the lobby

    @Test
    public void downloadGameFetchesTheSubGameReportsProgressAndMarksItDownloaded() throws Exception {
        MainActivity a = lobby();
        request(a.webView, "downloadGame", 1, "game1");
        // Read errors count as not done, since config.cnf may not exist yet.
        until(() -> { try { return text(a.gamePath + "config.cnf").contains("\"game1\":1"); } catch (Exception e) { return false; } }, 30);
        idle();

        assertEquals(text(server.data + "/res/game1/index.html"), text(a.gamePath + "game1/index.html"));
        // The page got a progress call naming the sub-game.
        JSONObject progress = (JSONObject) called(a.webView, "onDownloadGameProgress");
        assertEquals("game1", progress.getString("name"));
        assertTrue(progress.containsKey("progress"));
        request(a.webView, "getDownloadGameConfig", 2);
        // The data field holds the config as a JSON string.
        assertEquals("{\"game1\":1}", answer(a.webView, 2).getString("data"));
    }

    @Test
    public void downloadGameForAGameTheServerLacksEndsWithoutRetryingTheMove() throws Exception {
        MainActivity a = launcher();
        request(a.webView, "downloadGame", 1, "nosuch");
        settle();
        Thread.sleep(100);
        // A sub-game the server lacks leaves no COPY_FILE_FAILED retry pending.
        assertFalse(a.baseHandler.hasMessages(BaseWebViewActivity.COPY_FILE_FAILED));
    }

    @Test
    public void aSubGameFileFailingItsMd5IsNotMovedInAndCanBeAskedAgain() throws Exception {
        MainActivity a = lobby();
        Path served = server.data.toPath().resolve("res/game1/index.html");
        byte[] good = Files.readAllBytes(served);
        // The file is changed after the lobby fetched the list, so its MD5 no longer matches the
        // list.
        Files.write(served, "<p>changed after the list was fetched</p>".getBytes(StandardCharsets.UTF_8));

        request(a.webView, "downloadGame", 1, "game1");
        // Waits until the sub-game's queue is gone, meaning the download has ended.
        until(() -> a.downloadQues.stream().noneMatch(q -> q.getName().equals("game/game1")), 30);
        settle();
        assertFalse(new File(a.gamePath + "game1/index.html").exists());
        request(a.webView, "getDownloadGameConfig", 2);
        // The sub-game stays marked 0.
        assertEquals("{\"game1\":0}", answer(a.webView, 2).getString("data"));

        // Restoring the good file lets a second request, id 3, install it.
        Files.write(served, good);
        request(a.webView, "downloadGame", 3, "game1");
        until(() -> new File(a.gamePath + "game1/index.html").exists(), 30);
    }
}
