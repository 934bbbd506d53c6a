/*
 * Checks the page's bridge requests and the launcher's lifecycle reactions under Robolectric. Most
 * tests build MainActivity and move it into the game with game(). They send a named request
 * through ask, which always uses callback id 7 and reads that answer back. They then check the
 * answer's code, msg and data against shadowed system services such as the clipboard, telephony,
 * package manager, content resolver and toasts. The quit paths call System.exit, which expectExit
 * turns into an exception it checks.
 */
package com.dl.plane;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.dl.plane.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;

import stubserver.ConfigServer;

/** The page's requests and the app's lifecycle, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class PageRequestsTest {

    /**
     * willEnterGame creates the game web view; idle runs what that posted, so requests can go to
     * a.webView right after.
     */
    private static MainActivity game(MainActivity a) {
        a.willEnterGame();
        idle();
        return a;
    }

    private static MainActivity game() {
        return game(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Every ask reuses callback id 7; since answer reads by id, each ask is read right after its
     * own request, before the next one.
     */
    private static JSONObject ask(MainActivity a, String name, Object... args) throws Exception {
        request(a.webView, name, 7, args);
        return answer(a.webView, 7);
    }

    /**
     * An empty ARGB bitmap of w by h pixels, PNG-encoded; the tests decode the saved copies to
     * check these sizes.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static JSONObject image(String key, String value) {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return o;
    }

    /** Runs r, which must end in System.exit(0); the exit becomes an exception, so the JVM lives. */
    private static void expectExit(Exit r) {
        // Allows every permission check except exit, which throws, so the JVM survives
        // System.exit(0) and the test can inspect what happened before it.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        Throwable t = null;
        // The security manager is removed in finally, so later tests run without it even when r
        // throws something else.
        try { r.run(); } catch (Throwable e) { t = e; } finally { System.setSecurityManager(null); }
        while (t != null && !(t instanceof SecurityException)) t = t.getCause();
        // "no exit" is the value when r returned normally or nothing in the chain was a
        // SecurityException, so the failure message shows which.
        assertEquals("exit 0", t == null ? "no exit" : t.getMessage());
    }

    /**
     * A Runnable that may throw checked exceptions, as request and dispatchKeyEvent calls need.
     */
    interface Exit { void run() throws Exception; }

    @Test
    public void pageQueriesAnswerFromTheServerConfigAndTheApp() throws Exception {
        // Port 0 lets the server take any free port; url() gives it back for the update URL and
        // the expected resUrl.
        ConfigServer server = ConfigServer.start(0, new File("stubs/server/data"));
        try {
            setMeta("appinfo.updateurl", server.url() + "config");
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The page is loaded only after the config fetch, so a non-null last URL shows the
            // server's config has been applied.
            until(() -> a.webView != null && lastUrl(a.webView) != null, 60);
            Object[][] expected = {{"getVersion", "5"}, {"getDeviceType", "android"}, {"getSupportedLoginType", "wx"},
                    {"getSupportedPayType", "wx,alipay"}, {"getSupportedShareType", "wx"}, {"getParticleDownloadEnabled", "true"},
                    {"getSDK", ""}, {"getAgentId", "1"}, {"getSuperAgentId", "2"}, {"getDomain", "localhost"},
                    {"getMark", "stub"}, {"getAppVer", "1.0.1"}, {"getDownloadGameConfig", JSON.parseObject("{'game1':0}")},
                    {"getBundleAndAppname", JSON.parseObject("{'appname':'" + a.getResString("app_name") + "','bundleid':'com.dl.plane'}")},
                    {"getSafeInset", JSON.parseObject("{'safeInsetLeft':0,'safeInsetRight':0}")}};
            // Each row is a query name and its expected data: a String row compares data as a
            // string, and any other row compares it as a JSON object.
            for (Object[] e : expected) {
                JSONObject got = ask(a, (String) e[0]);
                assertEquals(e[0] + " code", 0, got.getIntValue("code"));
                assertEquals((String) e[0], e[1], e[1] instanceof String ? got.getString("data") : got.getJSONObject("data"));
            }
            JSONObject appConfig = ask(a, "getAppConfig").getJSONObject("data");
            assertEquals(server.url() + "res/", appConfig.getString("resUrl"));
            assertEquals("http://localhost/index.html", appConfig.getString("gameUrl"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceInfoHasImeiOnlyWithThePhonePermission() throws Exception {
        MainActivity a = game();
        // All device values are set first, so a single request with the permission denied and one
        // with it granted can be compared.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowTelephonyManager tm = shadowOf(a.getSystemService(TelephonyManager.class));
        tm.setImei(0, "860000000000011");
        tm.setImei(1, "860000000000022");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("12:34:56:78:9A:BC");
        shadowOf(a.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ShadowWebSettings.setDefaultUserAgent("StubUA/1");

        // Without the phone permission the answer still comes, with an empty imei rather than an
        // error.
        shadowOf(a.getApplication()).denyPermissions(READ_PHONE_STATE);
        JSONObject d = ask(a, "getDeviceInfo").getJSONObject("data");
        assertEquals("", d.getString("oaid")); // the device-id stand-in supports nothing
        assertEquals("", d.getString("imei"));
        assertEquals("a1b2c3", d.getString("android_id"));
        // the host's own wlan0, where it has one, comes before the Wi-Fi manager's address
        if (java.net.NetworkInterface.getByName("wlan0") == null) assertEquals("12:34:56:78:9A:BC", d.getString("mac"));
        assertEquals("StubUA/1", d.getString("ua"));

        // With the permission, IMEI slots 0 and 1 come back as imei and imei2.
        shadowOf(a.getApplication()).grantPermissions(READ_PHONE_STATE);
        d = ask(a, "getDeviceInfo").getJSONObject("data");
        assertEquals("860000000000011", d.getString("imei"));
        assertEquals("860000000000022", d.getString("imei2"));
    }

    @Test
    public void clipboardSetThenGet() throws Exception {
        MainActivity a = game();
        assertEquals(0, ask(a, "SetClipboard", "invite code 42").getIntValue("code"));
        JSONObject got = ask(a, "GetClipboard");
        assertEquals(0, got.getIntValue("code"));
        assertEquals(JSON.parseObject("{'type':'text','value':'invite code 42'}"), got.getJSONObject("data"));
        // text copied with styling from another app reaches the page as its text
        SpannableString styled = new SpannableString("bold 7");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", styled));
        assertEquals("bold 7", ask(a, "GetClipboard").getJSONObject("data").getString("value"));
    }

    @Test
    public void unknownNameEmptyClipboardAndMissingAppAnswerErrors() throws Exception {
        MainActivity a = game();
        // An unknown name is answered with code -1 and a message from the app's resources, not
        // left without an answer.
        JSONObject unknown = ask(a, "noSuchFunction");
        assertEquals(-1, unknown.getIntValue("code"));
        assertEquals(a.getResString("function_not_found"), unknown.getString("msg"));

        JSONObject empty = ask(a, "GetClipboard");
        assertEquals(2, empty.getIntValue("code"));
        assertEquals(a.getResString("no_data"), empty.getString("msg"));
        // An HTML clip is answered with code 5, unlike code 2 for an empty clipboard.
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newHtmlText("h", "x", "<b>x</b>"));
        assertEquals(5, ask(a, "GetClipboard").getIntValue("code"));

        // QQ is not installed in the shadow package manager, so nothing starts and a toast is
        // shown instead.
        request(a.webView, "OpenClient", 8, "qq");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getResString("phone_no_install") + "QQ，" + a.getResString("install_use"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveImageFromAGameFolderFileAndFromBase64() throws Exception {
        MainActivity a = game();
        // The permission is granted before saving, since without it saveImage answers code 3 (see
        // the next test).
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // the gallery's first two new entries (Robolectric numbers inserts 1, 2, ...)
        ByteArrayOutputStream[] gallery = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        for (int i = 0; i < 2; i++) {
            Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (i + 1));
            // Registered streams catch the bytes written to entries 1 and 2, so the file saved
            // first lands in gallery[0].
            shadowOf(a.getContentResolver()).registerOutputStream(entry, gallery[i]);
        }
        // imgpath is resolved against the game folder, so "share/qr.png" must be written under
        // a.gamePath.
        File img = new File(a.gamePath, "share/qr.png");
        img.getParentFile().mkdirs();
        Files.write(img.toPath(), png(4, 3));
        assertEquals(0, ask(a, "saveImage", image("imgpath", "share/qr.png")).getIntValue("code"));
        assertEquals(0, ask(a, "saveImage", image("base64Data", Base64.encodeToString(png(5, 2), Base64.DEFAULT))).getIntValue("code"));

        // what reached the gallery is the file's picture (4x3), then the base64 one (5x2)
        for (int i = 0; i < 2; i++) {
            Bitmap saved = BitmapFactory.decodeByteArray(gallery[i].toByteArray(), 0, gallery[i].size());
            assertEquals(i == 0 ? "4x3" : "5x2", saved.getWidth() + "x" + saved.getHeight());
        }
        // each saved picture is handed to the media scanner by its file path
        assertEquals(2, ShadowMediaScannerConnection.getSavedPaths().stream().filter(p -> p.endsWith(".jpg")).count());
    }

    @Test
    public void saveImageChecksParametersImageAndStoragePermission() throws Exception {
        MainActivity a = game();
        // With neither imgpath nor base64Data, the answer is code 1 before any file or permission
        // is looked at.
        JSONObject neither = ask(a, "saveImage", new JSONObject());
        assertEquals(1, neither.getIntValue("code"));
        assertEquals(a.getResString("incomplete_parameters"), neither.getString("msg"));

        // A path that does not exist under the game folder gives code 2.
        assertEquals(2, ask(a, "saveImage", image("imgpath", "missing.png")).getIntValue("code"));

        shadowOf(a.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        JSONObject denied = ask(a, "saveImage", image("base64Data", Base64.encodeToString(png(2, 2), Base64.DEFAULT)));
        // With the permission denied, the answer is code 3 and the app asks for the permission
        // with request code 1.
        assertEquals(3, denied.getIntValue("code"));
        assertEquals(a.getResString("allow_permission_save"), denied.getString("msg"));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
    }

    @Test
    public void systemBrowserAndInstalledClientAreOpened() throws Exception {
        MainActivity a = game();
        // The URL is passed as the VIEW intent's data, unchanged, query included.
        request(a.webView, "OpenSystemBrowser", 1, "https://example.com/pay?id=1");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/pay?id=1", view.getDataString());

        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // The package, its launcher activity and a MAIN/LAUNCHER filter are all registered, so the
        // launch intent for com.tencent.mm resolves to LauncherUI.
        pm.installPackage(wx);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
        request(a.webView, "OpenClient", 2, "wechat");
        assertEquals(launcher, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void backKeyTwiceOrThePageQuitsTheAppAndThePageCanVibrate() throws Exception {
        MainActivity a = game();
        request(a.webView, "vibratingAlert", 1);
        // A vibration request lasts 500 ms.
        assertEquals(500, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());

        // The first back press only warns with a toast.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(a.getResString("again_touch_quit") + "！", ShadowToast.getTextOfLatestToast());

        // The second press exits; one toast in total shows that it quit without warning again.
        expectExit(() -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // shutdownApp quits the same way as the second back press: a home intent, then exit 0.
        expectExit(() -> request(a.webView, "shutdownApp", 1));
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void screenOffOnAndLeavingTheAppTellThePageItsVisibility() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = game(c.get());
        // The broadcasts reach the launcher's receiver, which calls the page's onVisibilityChange
        // with true when the screen goes off and false when it comes back on.
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(true, called(a.webView, "onVisibilityChange"));
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(false, called(a.webView, "onVisibilityChange"));

        // stopped while the app stays in the foreground (another own screen): nothing to tell
        scripts(a.webView).clear();
        c.pause().stop().restart().resume();
        assertNull(called(a.webView, "onVisibilityChange"));

        // The process is reported as cached, so on the next stop the app is taken to have left the
        // foreground and the page is told.
        ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo("com.dl.plane", Process.myPid(), null);
        bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(a.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(bg));
        c.pause().stop();
        assertEquals(true, called(a.webView, "onVisibilityChange"));
        c.restart().resume();
        assertEquals(false, called(a.webView, "onVisibilityChange"));
    }
}
