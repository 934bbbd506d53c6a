/*
 * Drives MainActivity under Robolectric against a per-test stub server whose data files each test
 * edits before launching. Launches either wait for the game web view to get a URL or for another
 * milestone, such as a dialog or a loaded config. The tests then check the unpacked and downloaded
 * files under gamePath, the hint scripts run by the loading page and the URLs loaded. Requests
 * sent through the game view with an id are read back as answers with that id.
 */
package com.dl.plane;

import static com.dl.plane.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.InitX5Service;
import com.tencent.smtt.sdk.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;


/** Start-up and resource update, and forced app update, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class StartupTest {
    /**
     * Fresh server per test; edits to server.data apply to every launch that follows within the
     * same test.
     */
    @Rule public StubServer server = new StubServer();

    @Test
    public void firstStartUnpacksTheBundleDownloadsChangedFilesAndShowsTheGame() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView loading = a.loadingWebView;
        // The bundled asset page is loaded before any config is fetched.
        assertEquals("file:///android_asset/release/loading.html", lastUrl(loading));
        // Start-up also starts the X5 init service.
        assertEquals(InitX5Service.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        // The second argument is the wait limit for the condition.
        until(() -> a.webView != null && lastUrl(a.webView) != null, 60);

        // the server's lobby page replaced the bundled one, checked against the list's MD5
        String index = new String(Files.readAllBytes(new File(a.gamePath, "index.html").toPath()), StandardCharsets.UTF_8);
        // The downloaded copy must equal the server's file byte for byte, decoded as UTF-8.
        assertEquals(new String(Files.readAllBytes(new File(server.data, "res/index.html").toPath()), StandardCharsets.UTF_8), index);
        assertEquals("file://" + a.gamePath + "index.html", lastUrl(a.webView));
        assertTrue(new File(a.checkFile).exists());
        // the list, the ver file and the section file moved in; files not in the list are gone
        assertEquals("2", new String(Files.readAllBytes(new File(a.gamePath, "files.txt.ver").toPath())).trim());
        assertFalse(new File(a.gamePath, "release.zip").exists());
        assertFalse(new File(a.gamePath, "loading.js").exists());
        // the sub-game stays excluded until the page downloads it
        assertFalse(new File(a.gamePath, "game1/index.html").exists());

        // Joined once so each hint's localized text can be searched with contains.
        String hints = String.join("\n", scripts(loading));
        for (String hint : new String[] {"get_config", "download_update", "entering_game"}) {
            assertTrue(hint, hints.contains(a.getResString(hint)));
        }
        // The game view stays invisible until the page reports gameReady, which shows it and drops
        // the loading view.
        assertEquals(View.INVISIBLE, a.webView.getVisibility());
        request(a.webView, "gameReady", 0);
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertNull(a.loadingWebView);
    }

    /**
     * Builds a new activity each time, so a second call within one test sees server edits made
     * between launches.
     */
    private static MainActivity startToTheGamePage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> a.webView != null && lastUrl(a.webView) != null, 60);
        return a;
    }

    @Test
    public void anUpdateThatOnlyRemovesAFileInstallsTheNewListAndVer() throws Exception {
        assertTrue(new File(startToTheGamePage().gamePath, "bridge.js").exists());
        // Deleting a served file and changing the ver from 2 to 3 makes an update whose only
        // change is a removal.
        Files.delete(new File(server.data, "res/bridge.js").toPath());
        edit(new File(server.data, "res/files.txt.ver"), "2", "3");
        MainActivity a = startToTheGamePage();
        assertFalse(new File(a.gamePath, "bridge.js").exists());
        assertEquals("3", new String(Files.readAllBytes(new File(a.gamePath, "files.txt.ver").toPath())).trim());
    }

    @Test
    public void aMoveThatFailsIsTriedAgainLaterNotAtOnce() throws Exception {
        MainActivity a = startToTheGamePage();
        // With nothing downloaded under that name, the move fails at once.
        a.copyDownloadFiles("main/lobby"); // nothing downloaded to move: the move fails
        // About half a second of looper idling and sleeping.
        for (int i = 0; i < 10; i++) { idle(); Thread.sleep(50); }
        // No COPY_FILE_FAILED message may be pending on the base handler after the failure.
        assertFalse(a.baseHandler.hasMessages(BaseWebViewActivity.COPY_FILE_FAILED));
    }

    @Test
    public void withoutLocalResourcesTheGameUrlLoadsAndTheGameConfigAnswers() throws Exception {
        // Turns off the local flag, so the game URL from the config is loaded directly.
        edit(new File(server.data, "config.json"), "\"local\": true", "\"local\": false");
        MainActivity a = startToTheGamePage();
        assertEquals(a.appConfig.getString("gameUrl"), lastUrl(a.webView));
        request(a.webView, "getDownloadGameConfig", 1);
        // Code 0 in the answer to request id 1.
        assertEquals(0, answer(a.webView, 1).getIntValue("code"));
    }

    @Test
    public void configAskingForANewAppShowsTheUpdateDialog() throws Exception {
        edit(new File(server.data, "config.json"), "\"downloadApp\": false", "\"downloadApp\": true");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the update dialog rather than the game page, which this config never reaches.
        until(() -> ShadowDialog.getLatestDialog() != null, 30);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button must start a VIEW intent for appUrl.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(a.appConfig.getString("appUrl"), view.getDataString());
    }

    @Test
    public void configHostsRotateOnFailureAndAnErrorConfigGoesToTheLoadingPage() throws Exception {
        // Inserts an errorFlag field right after the opening brace of the config JSON.
        edit(new File(server.data, "config.json"), "{", "{\"errorFlag\": 1, ");
        // Two hosts separated by a semicolon: port 1 on localhost refuses the connection, so the
        // config can come only from the second host.
        setMeta("appinfo.updateurl", "http://localhost:1/config;" + server.url() + "config");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView loading = a.loadingWebView;
        until(() -> a.appConfig != null, 30);
        idle();

        List<String> shown = scripts(loading);
        assertTrue(String.join("\n", shown).contains(a.getResString("cant_link")));
        // The last script given to the loading page carries the error config itself.
        assertTrue(shown.get(shown.size() - 1).contains("\"errorFlag\""));
        // No game URL is set when the config signals an error.
        assertNull(a.gameUrl);
    }
}
