/*
 * Tests DownLoadQue against a local MockWebServer, and ComFunc.copyAssets against the app's
 * packaged assets, under Robolectric. Queue events reach the test as message codes collected by a
 * Handler on the main looper. url() starts the server, and queue() blocks until the one worker
 * thread is parked waiting for work, so both run before any tasks are added. Each test waits with
 * until on a condition and a time limit.
 */
package com.evtalix.h5qp.gtea;

import static com.dl.plane.AppHarness.until;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.net.DownLoadTask;
import com.evtalix.h5qp.gtea.net.HttpHandler;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The download queue and asset copy that start-up, the local game window and sub-game downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer web = new MockWebServer();
    /**
     * This holds the what code of every message the queue sends to owner, in order of arrival. The
     * tests look for HttpHandler codes in it.
     */
    private final List<Integer> events = new ArrayList<>();
    private final Handler owner = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) { events.add(msg.what); }
    };

    @After
    public void stopServer() throws Exception {
        web.shutdown();
    }

    /**
     * Every request gets the body "x", so each task downloads the same URL and only the target
     * path differs. The dispatcher must be set before start.
     */
    private String url() throws Exception {
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return new MockResponse().setBody("x"); }
        });
        web.start();
        return web.url("/f").toString();
    }

    /** A one-worker queue that keeps its worker; once armed, the worker runs action right after it finds nothing pending. */
    private static DownLoadQue queue(Handler owner, AtomicReference<Thread> worker, AtomicReference<Runnable> armed) throws Exception {
        // The override records the thread that calls popPending as the worker. Only when the real
        // popPending finds nothing does it take the armed action with getAndSet, which clears it
        // so it runs once. The action runs on the worker, between finding the queue empty and
        // starting to wait.
        DownLoadQue q = new DownLoadQue(owner, "q", 1, false) {
            @Override public DownLoadTask popPending() {
                worker.set(Thread.currentThread());
                DownLoadTask task = super.popPending();
                Runnable action = task == null ? armed.getAndSet(null) : null;
                if (action != null) action.run();
                return task;
            }
        };
        // Returning before the worker is WAITING would let the test's first AddTask race with the
        // worker's first empty check.
        until(() -> worker.get() != null && worker.get().getState() == Thread.State.WAITING, 5);
        return q;
    }

    @Test
    public void workersMissNoWakeUpBeforeTheyWait() throws Exception {
        String url = url();
        File b = new File(tmp.getRoot(), "b");
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Runnable> armed = new AtomicReference<>();
        DownLoadQue q = queue(owner, worker, armed);
        // Arming after queue() returns means the first empty check does not fire it. It fires once
        // task a is done and the worker finds the queue empty again. It then adds b and calls
        // Start from inside that window, so a lost wake-up leaves b unwritten and the wait for b
        // times out.
        armed.set(() -> { q.AddTask(url, "b", b.getPath(), "", 1); q.Start(); });
        q.AddTask(url, "a", new File(tmp.getRoot(), "a").getPath(), "", 1);
        q.Start();
        until(b::exists, 10);

        AtomicReference<Thread> closingWorker = new AtomicReference<>();
        // The armed action from the first part was cleared when it ran, so setting armed again
        // arms only this queue.
        DownLoadQue closing = queue(owner, closingWorker, armed);
        // DelThis arrives in the same window. The test passes only when the worker thread ends, so
        // a missed close would keep the worker alive.
        armed.set(closing::DelThis);
        closing.AddTask(url, "c", new File(tmp.getRoot(), "c").getPath(), "", 1);
        closing.Start();
        until(() -> !closingWorker.get().isAlive(), 10);
    }

    @Test
    public void aCancelIsReportedAtOnceWhenIdleAndTheQueueIsReusableAfterIt() throws Exception {
        String url = url();
        DownLoadQue q = new DownLoadQue(owner, "q", 1, false);
        // Cancelling a queue with no tasks is expected to report HTTP_CANCEL at once.
        q.Cancel();
        until(() -> events.contains(HttpHandler.HTTP_CANCEL), 5);

        // Clearing events keeps the first cancel from counting against the download that follows.
        events.clear();
        q.AddTask(url, "a", new File(tmp.getRoot(), "a").getPath(), "", 1);
        q.Start();
        // Waiting on either code means a wrongly repeated cancel ends the wait early and fails the
        // next assert instead of timing out.
        until(() -> events.contains(HttpHandler.HTTP_COMPLETED) || events.contains(HttpHandler.HTTP_CANCEL), 10);
        assertFalse(events.contains(HttpHandler.HTTP_CANCEL));
    }

    @Test
    public void copyAssetsCopiesASingleFileAndReportsAFolderItCannotMake() throws Exception {
        File dir = tmp.newFolder();
        // A single asset is copied under the target folder with its relative path kept.
        assertTrue(ComFunc.copyAssets(RuntimeEnvironment.getApplication(), "release/index.html", dir.getPath()));
        assertTrue(new File(dir, "release/index.html").isFile());

        // The target is an existing plain file, so no folder can be made under it. copyAssets is
        // expected to return false rather than throw.
        File blocked = tmp.newFile("blocked");
        assertFalse(ComFunc.copyAssets(RuntimeEnvironment.getApplication(), "release", blocked.getPath()));
    }
}
