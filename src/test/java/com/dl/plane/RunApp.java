/*
 * Runs the launcher against a stub config server on port 8765 and narrates its start-up on
 * standard output instead of asserting on it. A loop advances the main looper and lets background
 * threads run until the game web view has a URL. It prints the loading page's new scripts and the
 * moment the splash image hides. It then sends the page's gameReady request and reports the
 * resulting view states. The fields shown and splash carry what has already been printed from one
 * polling round to the next.
 */
package com.dl.plane;

import static com.dl.plane.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubserver.ConfigServer;

/**
 * Not a test: the README's start command. Starts the stub server on the port that the manifest's
 * appinfo.updateurl names, starts the launcher under Robolectric and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class RunApp {
    /**
     * Count of loading-page scripts already printed, so each round prints only new ones: with 3
     * printed and 5 recorded, the next call prints entries 3 and 4.
     */
    private int shown = 0;
    /**
     * Splash visibility at the previous check; it lets "splash hidden" print once, on the
     * visible-to-gone transition.
     */
    private boolean splash = true;

    private void print(WebView loading) {
        List<String> s = scripts(loading);
        for (; shown < s.size(); shown++) System.out.println("  loading page runs: " + s.get(shown));
    }

    @Test
    public void run() throws Exception {
        ConfigServer server = ConfigServer.start(8765, new File("stubs/server/data"));
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView loading = a.loadingWebView;
            System.out.println("launcher started; config from " + a.updateUrl);
            System.out.println("loading page: " + lastUrl(loading) + " (splash image shown)");
            // Wall-clock limit of 60 seconds for reaching the game page.
            long end = System.currentTimeMillis() + 60000;
            // The game view starts null and gets a URL later, so both must hold before leaving the
            // loop.
            while (a.webView == null || lastUrl(a.webView) == null) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the game page was not reached");
                // idleFor moves the main looper's clock forward and runs due messages; the real
                // sleep lets download threads progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                // The transition is tested before splash is updated; swapping these two lines
                // would never print.
                if (splash && a.imageView.getVisibility() == View.GONE) System.out.println("splash hidden");
                splash = a.imageView.getVisibility() != View.GONE;
                print(loading);
            }
            print(loading);
            System.out.println("game page loaded: " + lastUrl(a.webView) + " (hidden until the page says gameReady)");
            request(a.webView, "gameReady", 0);
            System.out.println("page asked gameReady: loading page removed=" + (a.loadingWebView == null)
                    + ", game page visible=" + (a.webView.getVisibility() == View.VISIBLE));
        } finally {
            // The server stops even when the deadline assertion throws.
            server.stop();
        }
    }
}
