/*
 * Supports the app's Robolectric tests. StubServer runs the stub ConfigServer over a temporary
 * copy of stubs/server/data and points appinfo.updateurl at it. request and idle play the page's
 * calls into gbxBridge, and RecordingWebView keeps every script the app sends back, so answer and
 * called can parse them. until moves the main looper clock in 100 ms steps while the app's worker
 * threads run in real time.
 */
package com.dl.plane;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.ConfigServer;

/** Test helpers: the page's side of the bridge, manifest settings, waiting for the app's threads. */
public class AppHarness {

    /** Keeps every script a web view was told to run (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records before delegating, so the shadow still does its own last-script bookkeeping.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The stub server on a changeable copy of its data folder, with appinfo.updateurl pointed at it. */
    public static class StubServer extends ExternalResource {
        private final TemporaryFolder tmp = new TemporaryFolder();
        private ConfigServer server;
        public File data;

        @Override
        protected void before() throws Throwable {
            tmp.create();
            data = serverData(tmp.newFolder("data"));
            // Port 0 is passed so the port is chosen at start; url() and port() report it.
            server = ConfigServer.start(0, data);
            // Set inside before(), so the value is in place for an activity a test creates after
            // the rule has run.
            setMeta("appinfo.updateurl", url() + "config");
        }

        @Override
        protected void after() {
            server.stop();
            tmp.delete();
        }

        public String url() {
            return server.url();
        }

        public int port() {
            return server.port();
        }
    }

    /** Sets an appinfo.* meta-data value before the activity reads it. */
    public static void setMeta(String key, Object value) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dl.plane");
        // Integers use putInt and every other value is cast to String, so other types throw
        // ClassCastException.
        if (value instanceof Integer) info.applicationInfo.metaData.putInt(key, (Integer) value);
        else info.applicationInfo.metaData.putString(key, (String) value);
    }

    /** A copy of the stub server's data folder in dir, for a test that changes what the server answers. */
    public static File serverData(File dir) throws IOException {
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a folder before its contents and starts with the root, which maps
            // to dir itself. Files.copy without options fails on an existing file, so dir must be
            // empty.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        return dir;
    }

    /** Replaces text in a file of such a copy. */
    public static void edit(File file, String from, String to) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Replaces every occurrence, not just the first; the text is read and written as UTF-8.
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    public static WebView inner(com.tencent.smtt.sdk.WebView x5) {
        // The cast requires the X5 view to be backed by a system WebView, which is what the
        // shadows work on.
        return (WebView) x5.getView();
    }

    public static List<String> scripts(com.tencent.smtt.sdk.WebView x5) {
        return ((RecordingWebView) Shadow.extract(inner(x5))).scripts;
    }

    public static String lastUrl(com.tencent.smtt.sdk.WebView x5) {
        return shadowOf(inner(x5)).getLastLoadedUrl();
    }

    /** What the page does: gbxBridge.startEvent('{"name":..,"callbackId":..,"args":[..]}'), then the app handles it. */
    public static void request(com.tencent.smtt.sdk.WebView x5, String name, int callbackId, Object... args) throws Exception {
        Object bridge = shadowOf(inner(x5)).getJavascriptInterface("gbxBridge");
        // Calls the bridge by reflection on its runtime class; setAccessible lets the call go
        // through even if that class is not public.
        Method m = bridge.getClass().getMethod("startEvent", String.class);
        m.setAccessible(true);
        JSONObject req = new JSONObject();
        req.put("name", name);
        req.put("callbackId", callbackId);
        // args is serialised as a JSON array of the varargs: request(x5, "Pay", 3, map) sends
        // {"name":"Pay","callbackId":3,"args":[{...}]}.
        req.put("args", args);
        m.invoke(bridge, req.toJSONString());
        // Runs work the bridge posted to the main thread before returning; work on other threads
        // needs until.
        idle();
    }

    /** The page's last answer for callbackId ({"data","code","msg"}), or null. */
    public static JSONObject answer(com.tencent.smtt.sdk.WebView x5, int callbackId) {
        // The prefix ends at the opening quote, so callbackId 1 does not match the answers for 12.
        return lastCall(x5, "gbxBridge.sendCallback(" + callbackId + ",'");
    }

    /** The args of the last gbxBridge.callFunction for name, or null. */
    public static Object called(com.tencent.smtt.sdk.WebView x5, String name) {
        List<String> all = scripts(x5);
        // Searches newest first, so the latest call for the name wins; a call without args comes
        // back as an empty string, unlike null for no call.
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject c = parse(all.get(i), "gbxBridge.callFunction('");
            if (c != null && name.equals(c.getString("name"))) return c.get("args") == null ? "" : c.get("args");
        }
        return null;
    }

    private static JSONObject lastCall(com.tencent.smtt.sdk.WebView x5, String prefix) {
        List<String> all = scripts(x5);
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject c = parse(all.get(i), prefix);
            if (c != null) return c;
        }
        return null;
    }

    private static JSONObject parse(String script, String prefix) {
        String s = script.replaceFirst("^javascript:", "");
        if (!s.startsWith(prefix)) return null;
        // Drops the prefix and the last two characters, which must be the closing quote and
        // parenthesis for the JSON to parse.
        String body = s.substring(prefix.length(), s.length() - 2);
        // Undoes the script's escaping, turning \' into ' and then \\ into \.
        return JSON.parseObject(body.replace("\\'", "'").replace("\\\\", "\\"));
    }

    public static void idle() {
        // Runs only tasks already due on the main looper; delayed ones wait for until.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock too) until the condition holds; the app's own threads run meanwhile. */
    public static void until(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The limit is wall-clock time, while the looper clock jumps 100 ms a pass, so the app's
        // three-second retry delay passes after about 30 passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short sleep gives the background download and copy threads real time to progress
            // between passes.
            Thread.sleep(20);
        }
    }
}
