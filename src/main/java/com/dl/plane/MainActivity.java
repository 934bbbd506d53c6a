/*
 * Runs start-up as a chain of callbacks from the base activity. onCreate posts SPLASH_END after
 * one second. splashEnd either copies the bundled assets or goes straight to getConfigPHP. Once
 * the file list arrives, checkThread runs again, and other downloads are moved into place. Every
 * finished or failed name leaves the shared downloadQues. Lobby failures retry after three
 * seconds, while game/ failures are left to the page.
 */
package com.dl.plane;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evtalix.h5qp.Config;
import com.evtalix.h5qp.DynamicBaseWebViewActivity;
import com.evtalix.h5qp.InitX5Service;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.plugin.C3rdParty;

import java.io.File;

/**
 * The launcher. Sets the game and download folders and runs the start-up flow: loading page and
 * splash, bundled assets copied and unzipped on first run, config, file list, changed files
 * downloaded and moved in, then the game page.
 */
public class MainActivity extends DynamicBaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These paths must be set before splashEnd runs, because checkFile's presence there
        // decides whether the first-run copy is skipped.
        gamePath = filePath + "/release/";
        downloadPath = filePath + "/Cache/";
        checkFile = gamePath + copyFilename;
        config = new Config(this);
        startService(new Intent(this, InitX5Service.class));
        if (!TextUtils.isEmpty(sdk)) {
            m3rdParty = new C3rdParty(sdk, this, savedInstanceState);
        }
        initLoadingWebView();
        loadLoadingHtml();
        baseHandler.sendEmptyMessageDelayed(SPLASH_END, 1000);
    }

    //闪屏结束:首次运行先复制并解压资源,再取配置
    @Override
    public void splashEnd() {
        imageView.setVisibility(View.GONE);
        if (new File(checkFile).exists()) {
            checkThread.getConfigPHP();
        } else {
            new Thread(copyAssets).start();
        }
    }

    @Override
    public void copyAssetsFinish(String msg) {
        bCopied = true;
        checkThread.getConfigPHP();
    }

    @Override
    public void downloadCompleted(String qname) {
        removeQue(qname);
        // When the file list lands, Config is rebuilt and checkThread runs again for the new list,
        // while every other name is a finished update whose files are copied into place.
        if (qname.equals("main/filelist")) {
            config = new Config(this);
            new Thread(checkThread).start();
        } else {
            copyDownloadFiles(qname);
        }
    }

    //大厅更新失败3秒后重试;子游戏下载失败后可由页面重新下载
    @Override
    public void downloadFailed(final String qname) {
        removeQue(qname);
        // A name starting with game/ leaves the queue with no hint text and no retry; indexOf == 0
        // is a prefix test.
        if (qname.indexOf("game/") == 0) return;
        setHintText(getResString("load_fail") + "...");
        baseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After three seconds a failed file list is fetched again on its own, while any
                // other failure reruns the whole checkThread.
                if (qname.equals("main/filelist")) {
                    checkThread.DoUpdateFileList();
                } else {
                    new Thread(checkThread).start();
                }
            }
        }, 3000);
    }

    //子游戏无文件可移入时不再重试移动,页面可重新下载
    @Override
    public void copyFileFailed(String qname) {
        if (qname.indexOf("game/") != 0) super.copyFileFailed(qname);
    }

    private void removeQue(String qname) {
        // Walks backwards so a removal does not shift entries still to be checked, and removes
        // every entry with that name, not just the first.
        for (int i = downloadQues.size() - 1; i >= 0; i--) {
            if (downloadQues.get(i).getName().equals(qname)) downloadQues.remove(i);
        }
    }

    @Override
    public void updateFinish(String qname) {
        //无需下载的更新也要装入新的列表和ver,再删除无用文件
        if (qname.equals("main/lobby")) ComFunc.moveDirectory(downloadPath + "main/filelist", gamePath);
        super.updateFinish(qname);
        if (qname.equals("main/lobby")) {
            // Only main/lobby ends start-up: the loading page shows full progress and the entering
            // hint before the wait to enter begins.
            setSysWebViewJs("setProgress(100);setHintText('" + getResString("entering_game") + "...');");
            waitingForEnterGame();
        }
    }

    @Override
    public void willEnterGame() {
        super.willEnterGame();
        // The game page loads only after the base class's enter steps have run.
        loadGameHtml();
    }
}
