/*
 * Drives the startup resource check, and every outcome reaches the UI as a message code sent to
 * baseHandler. getConfigPHP requests the app config from the hosts in updateUrl, and httpHandler
 * parses the reply and chooses the next step: DoUpdateFileList when localGame is set, an app
 * update, a full local file check, or entering the game. DoUpdateFileList queues the section,
 * version and list files into main/filelist and is the only place that sets m_sFileListCPath.
 * CheckFiles, reached through run, reads the downloaded list from that path, so DoUpdateFileList
 * must run first. index carries the host rotation across retries.
 */
package com.evtalix.h5qp;

import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.net.Http;
import com.evtalix.h5qp.gtea.net.HttpHandler;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.ByteArray;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the startup resource check off the UI thread and reports each outcome to baseHandler as a
 * message code. LOADING_WEBVIEW_JS carries script text under "js", and NEED_UPDATE carries the
 * download list under "flist".
 */
public class CheckThread extends Thread implements Runnable {

    /**
     * Holds the local file list; both deleteUselessFiles and CheckFiles load gamePath +
     * listFilename into this same object.
     */
    private TDF localTDF = new TDF();
    /**
     * Holds the downloaded file list that CheckFiles loads from m_sFileListCPath.
     */
    private TDF netTDF = new TDF();
    private BaseWebViewActivity mActivity = null;
    /**
     * Position in the semicolon-separated updateUrl host list for the next config request. For
     * example, with updateUrl "a;b", the first call uses a, a failure then uses b, and the next
     * failure wraps back to a.
     */
    private int index = 0;
    /**
     * When true, a successful config reply goes straight to DoUpdateFileList and skips the
     * downloadApp and version checks.
     */
    public boolean localGame = false;

    public CheckThread(BaseWebViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void run() {

        // 如果bDynamic=true，先从section文件读取该用户的游戏列表
        if (mActivity.bDynamic && mActivity.config.getSection() == null) {
            // With dynamic sections on but no readable section list yet, only SECTION_NOT_FOUND is sent
            // and no files are checked.
            Message msg = new Message();
            // The SECTION_NOT_FOUND condition here matches the one DownloadGame.run checks before
            // downloading a game.
            msg.what = BaseWebViewActivity.SECTION_NOT_FOUND;
            mActivity.baseHandler.sendMessage(msg);
        } else {
            // When resource updates are off, WILL_ENTER_GAME is sent and the file lists are never
            // compared.
            if (mActivity.bUpdateRes) {
                CheckFiles();
            } else {
                Message msg = new Message();
                msg.what = BaseWebViewActivity.WILL_ENTER_GAME;
                mActivity.baseHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Receives the config request result. HTTP_COMPLETED carries the HTTP status and body, and
     * HTTP_FAILED a failed request. Both failure paths retry through getConfigPHP.
     */
    HttpHandler httpHandler = new HttpHandler() {
        // With a null sJs the bare message code is sent with no bundle. Otherwise the text always
        // goes under the "js" key, even for NEED_UPDATE_APP.
        private void PostMainMsg(int nMsg, String sJs) {
            Message msg = new Message();
            msg.what = nMsg;
            if (sJs != null) {
                Bundle bundle = new Bundle();
                bundle.putString("js", sJs);
                msg.setData(bundle);
            }
            mActivity.baseHandler.sendMessage(msg);
        }

        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int status = 0;
            switch (msg.what) {
                case HttpHandler.HTTP_COMPLETED:
                    status = bundle.getInt("code");
                    // Integer division accepts any 2xx status: 200/100 and 204/100 both give 2,
                    // while 304 gives 3 and falls to the retry branch.
                    if (status / 100 == 2) {
                        // A success resets the rotation, so a later getConfigPHP call starts again
                        // with the first host.
                        index = 0;

                        byte[] data = bundle.getByteArray("response");
                        ByteArray dataArray = new ByteArray(data);
                        // The full body length is passed, so the whole response becomes the JSON
                        // text.
                        String json = dataArray.readUTF8Bytes(dataArray.length());
                        // Each successful reply replaces appConfig, which the branches below read
                        // for downloadApp, appUrl and verfileVer.
                        mActivity.appConfig = JSONObject.parseObject(json);
                        // A response holding errorFlag is passed to the page as raw JSON under
                        // LOADING_WEBVIEW_JS, and setAppConfig is not called.
                        if (mActivity.appConfig.containsKey("errorFlag")) {
                            PostMainMsg(BaseWebViewActivity.LOADING_WEBVIEW_JS, json);
                            break;
                        } else {
                            mActivity.setAppConfig();
                        }
                        // Branch order matters: localGame wins over downloadApp, and bLocal is
                        // consulted only when neither applies.
                        if (localGame) {
                            DoUpdateFileList();
                        } else if (mActivity.appConfig.getBoolean("downloadApp")) {
                            // The app URL travels as the message's "js" string because PostMainMsg
                            // has only that key.
                            String sAppUrl=mActivity.appConfig.getString("appUrl");
                            PostMainMsg(BaseWebViewActivity.NEED_UPDATE_APP, sAppUrl);
                        } else if (mActivity.bLocal) {
                            //检测ver.txt 版本号是否相等
                            if (mActivity.bUpdateRes) {
                                String netVer = mActivity.appConfig.getString("verfileVer");
                                String localVer = ComFunc.readFileData(mActivity.gamePath + mActivity.verFilename);
                                // When versions match, Config is rebuilt before checkAllGameFiles.
                                // With bDynamic set, this adds sections that are new in the
                                // section file with flag 0, so they are excluded from the check.
                                mActivity.myLog("localVer:" + localVer + ",netVer:" + netVer);
                                // A missing ver file reads as null and counts as a version change,
                                // so VER_FILELIST_COMPLETE follows.
                                if (localVer != null && localVer.equalsIgnoreCase(netVer)) {
                                    //重置游戏配置信息
                                    mActivity.config = new Config(mActivity);

                                    // On false, checkAllGameFiles has already scheduled NEED_UPDATE,
                                    // so UPDATE_FINISH is sent only when every file matches.
                                    if (checkAllGameFiles()) {
                                        PostMainMsg(BaseWebViewActivity.UPDATE_FINISH, null);
                                    }
                                } else {
                                    PostMainMsg(BaseWebViewActivity.VER_FILELIST_COMPLETE, null);
                                }
                            } else {
                                // With resource updates off, the page is shown at 100% and the
                                // game is entered without checking any file.
                                PostMainMsg(BaseWebViewActivity.LOADING_WEBVIEW_JS, "setProgress(100);setHintText('" + mActivity.getResString("entering_game") + "...');");
                                mActivity.waitingForEnterGame();
                            }
                        } else {
                            PostMainMsg(BaseWebViewActivity.LOADING_WEBVIEW_JS, "setProgress(100);setHintText('" + mActivity.getResString("entering_game") + "...');");
                            mActivity.waitingForEnterGame();
                        }
                    } else {
                        // A non-2xx status updates the hint and immediately re-requests from the
                        // next host in the rotation.
                        PostMainMsg(BaseWebViewActivity.LOADING_WEBVIEW_JS, "setProgress(0);setHintText('" + mActivity.getResString("cant_link") + "...');");
                        getConfigPHP();
                    }
                    break;
                case HttpHandler.HTTP_FAILED:
                    // A transport failure takes the same path as a non-2xx status: the cant_link
                    // hint, then the next host.
                    PostMainMsg(BaseWebViewActivity.LOADING_WEBVIEW_JS, "setProgress(0);setHintText('" + mActivity.getResString("cant_link") + "...');");
                    getConfigPHP();
                    break;
            }

        }
    };

    /**
     * Posts the get_config hint, then issues an async GET whose result arrives in httpHandler. The
     * URL is the chosen host plus "?platform=android&appid=…&appver=…&channel=…" built from the
     * activity fields.
     */
    public void getConfigPHP() {
        Message msg = new Message();
        msg.what = BaseWebViewActivity.LOADING_WEBVIEW_JS;
        Bundle bundle = new Bundle();
        bundle.putString("js", "setProgress(0);setHintText('" + mActivity.getResString("get_config") + "...');");
        msg.setData(bundle);
        mActivity.baseHandler.sendMessage(msg);
        // updateUrl is split again on every call, so the host count comes from its value at that
        // moment.
        String[] arrHosts = mActivity.updateUrl.split(";");
        // The wrap check comes before use and index is incremented after the request. With two
        // hosts, index 2 resets to 0 here, never indexing past the end.
        if (index == arrHosts.length) {
            index = 0;
        }
        String linkurl = arrHosts[index] + "?platform=android" + "&appid=" + mActivity.appId + "&appver=" + mActivity.appVersion + "&channel=" + mActivity.channel;
        Http.get_async(linkurl, httpHandler);
        index++;
    }

    public String m_sFileListCPath;

    public void DoUpdateFileList() {
        // CheckFiles and DownloadGame's fallback both build their list path from this field, so it
        // has to be set before either runs.
        m_sFileListCPath = mActivity.downloadPath + "main/filelist/";
        // The queue is registered in downloadQues alongside the game queues that DownloadGame
        // creates.
        DownLoadQue fileListQue = new DownLoadQue(mActivity.downLoadHandler, "main/filelist", 3, true);
        mActivity.downloadQues.add(fileListQue);

        // The section file is fetched only in dynamic mode; the version and list files are always
        // fetched.
        if (mActivity.bDynamic) {
            // The appended millisecond count makes the URL differ on each run. The empty key and
            // size 0 fill the same slots that DownloadGame.AddDown fills with a real key and size.
            fileListQue.AddTask(mActivity.resUrl + mActivity.sectionFilename + "?" + (System.currentTimeMillis()), mActivity.sectionFilename, m_sFileListCPath + mActivity.sectionFilename, "", 0);
        }
        fileListQue.AddTask(mActivity.resUrl + mActivity.verFilename + "?" + (System.currentTimeMillis()), mActivity.verFilename, m_sFileListCPath + mActivity.verFilename, "", 0);
        fileListQue.AddTask(mActivity.resUrl + mActivity.listFilename + "?" + (System.currentTimeMillis()), mActivity.listFilename, m_sFileListCPath + mActivity.listFilename, "", 0);
        //启动下载
        fileListQue.Start();
    }


    //从本地列表文件中读取所有应该存在的游戏资源列表,并删除该列表中不存在的文件
    public void deleteUselessFiles() {
        // If the local list is missing or fails to load, fileList stays empty. Every file under
        // gamePath except the five control files is then deleted.
        ArrayList<String> fileList = new ArrayList<>();
        boolean bHasLocalTDF = new File(mActivity.gamePath + mActivity.listFilename).exists();
        if (bHasLocalTDF && localTDF.LoadFile(mActivity.gamePath + mActivity.listFilename)) {
            for (int i = 0; i < localTDF.GetRecordCount(); i++) {
                fileList.add(localTDF.GetStr(i, "path"));
            }
        }
        //获取当前所有本地文件,并删除无用文件
        ArrayList<String> allFileList = SysTools.getAllFiles(mActivity.gamePath, mActivity.gamePath);
        // Paths are compared as relative to gamePath, both against the control file names and
        // against the list's "path" values.
        for (int i = 0; i < allFileList.size(); i++) {
            String relativePath = allFileList.get(i);
            // The config, list, version, section and copy files are never deleted, whether or not
            // they appear in the list.
            if (!relativePath.equals(mActivity.configFilename) && !relativePath.equals(mActivity.listFilename) && !relativePath.equals(mActivity.verFilename) && !relativePath.equals(mActivity.sectionFilename) && !relativePath.equals(mActivity.copyFilename)) {
                String fullPath = mActivity.gamePath + allFileList.get(i);
                //本地无tdf文件或者游戏文件不在tdf列表中时,删除文件
                if (!fileList.contains(relativePath)) ComFunc.deleteFile(fullPath);
            }
        }
    }

    /**
     * Compares the downloaded list with the local list and the disk. Sends NEED_UPDATE with flat
     * triples (path, size, key) of files to fetch, or UPDATE_FINISH when none are needed.
     */
    private void CheckFiles() {
        // Both maps go from relative path to [key, size as a decimal string]; a duplicate path
        // keeps the last record read.
        Map<String, ArrayList<String>> localfiles = new HashMap<String, ArrayList<String>>();
        Map<String, ArrayList<String>> netfiles = new HashMap<String, ArrayList<String>>();
        //读取本地的列表文件
        File localFile = new File(mActivity.gamePath + mActivity.listFilename);
        // With no local list, or one that fails to load, localfiles stays empty. The
        // localFile.exists() checks below then pick the no-list branch.
        if (localFile.exists()) {
            if (localTDF.LoadFile(mActivity.gamePath + mActivity.listFilename)) {
                for (int i = 0; i < localTDF.GetRecordCount(); i++) {
                    ArrayList<String> filelist = new ArrayList<String>();
                    filelist.add(localTDF.GetStr(i, "key"));
                    filelist.add(localTDF.GetInt(i, "size") + "");
                    localfiles.put(localTDF.GetStr(i, "path"), filelist);
                }
            }
        }
        //读取本次游戏游戏列表
        List<String> excludeGames = mActivity.config.getExcludeGames();
        String netListPath = m_sFileListCPath + mActivity.listFilename;
        // If the downloaded list fails to load, netfiles stays empty and UPDATE_FINISH follows.
        if (netTDF.LoadFile(netListPath)) {
            for (int i = 0; i < netTDF.GetRecordCount(); i++) {
                //"section"为""表示公共资源
                String netGameName = netTDF.GetStr(i, "section");
                // An empty section marks a shared resource and is never skipped. Sections whose
                // config flag is 0 are left out, e.g. config {"a":0} drops every "a" record.
                if (!netGameName.equals("") && excludeGames.contains(netGameName)) {
                    continue;
                }
                // Records whose path resolves outside gamePath, such as "../x", are dropped before
                // any comparison.
                if (!isInsideFolder(mActivity.gamePath, netTDF.GetStr(i, "path"))) {
                    continue;
                }
                ArrayList<String> filelist = new ArrayList<String>();
                filelist.add(netTDF.GetStr(i, "key"));
                filelist.add(netTDF.GetInt(i, "size") + "");
                netfiles.put(netTDF.GetStr(i, "path"), filelist);
            }
        }


        //比较本地和服务器上的列表文件，把不同和新的文件下载下来
        ArrayList<String> flist = new ArrayList<String>();
        for (Map.Entry<String, ArrayList<String>> entry : netfiles.entrySet()) {
            String checkFileName = entry.getKey();
            // Only an entry named exactly ".DS_Store" is skipped; a nested path ending in that
            // name is still checked.
            if (checkFileName.equals(".DS_Store")) continue;
            String netCheckNum = entry.getValue().get(0);
            ArrayList<String> fileList = entry.getValue();
            // The size was stored as an int turned into text, so parsing it back restores the same
            // number.
            Integer netCheckSize = Integer.parseInt(fileList.get(1));
            boolean bNeedDownload = true;             //默认需要下载,当本地同path且key相同则无需下载
            // Without a local list, an existing disk file is judged by its MD5 alone. A missing
            // file is queued only if checkDownloadFile returns true.
            if (!localFile.exists()) {
                File checkFile = new File(mActivity.gamePath + checkFileName);
                //若本地无tdf,若本地文件存在,且md5不同则更新文件,否则下载
                // As below, a null MD5 result counts as a match.
                if (checkFile.exists()) {
                    String checkFileNum = ComFunc.getFileMD5(checkFile);
                    if (checkFileNum != null && !checkFileNum.equalsIgnoreCase(netCheckNum)) bNeedDownload = true;
                    else bNeedDownload = false;
                } else {
                    // A true result from checkDownloadFile is taken as needing a download; the
                    // "main/lobby/" folder is passed along with the path and key.
                    if (SysTools.checkDownloadFile(mActivity, checkFileName, netCheckNum, "main/lobby/")) {
                        bNeedDownload = true;
                    } else {
                        bNeedDownload = false;
                    }
                }
            } else {
                //本地有tdf时,比较local和net的tdf文件,
                //若本地tdf文件包含相同路径本地游戏文件,则比较md5值若不等则下载,否则不下载
                //若本地tdf文件不包含相同路径本地游戏文件则比较游戏配置文件,决定是否下载(重新下载或是新游戏下载)
                if (localfiles.containsKey(checkFileName)) {
                    // A key that differs between the local and net lists forces a download without
                    // reading the disk. Matching keys still verify the disk file's MD5.
                    String localCheckNum = localfiles.get(checkFileName).get(0);
                    if (localCheckNum.equalsIgnoreCase(netCheckNum)) {
                        File checkFile = new File(mActivity.gamePath + checkFileName);
                        if (checkFile.exists()) {
                            String checkFileNum = ComFunc.getFileMD5(checkFile);
                            if (checkFileNum == null || checkFileNum.equalsIgnoreCase(netCheckNum)) {
                                bNeedDownload = false;
                            } else {
                                bNeedDownload = true;
                            }
                        } else {
                            if (SysTools.checkDownloadFile(mActivity, checkFileName, netCheckNum, "main/lobby/")) {
                                bNeedDownload = true;
                            } else {
                                bNeedDownload = false;
                            }
                        }
                    } else {
                        bNeedDownload = true;
                    }
                } else {
                    if (SysTools.checkDownloadFile(mActivity, checkFileName, netCheckNum, "main/lobby/")) {
                        bNeedDownload = true;
                    } else {
                        bNeedDownload = false;
                    }
                }
            }

            // Each needed file adds three consecutive entries: path, size and key.
            if (bNeedDownload) {
                flist.add(checkFileName);
                flist.add(netCheckSize.toString());
                flist.add(netCheckNum);
            }
        }
        // Logs the file count: six entries in flist mean two files.
        mActivity.myLog("updatenum:" + flist.size() / 3);


        // One message is sent either way, so the UI always gets exactly one result from this
        // method.
        Message msg = new Message();
        if (flist.size() > 0) {
            msg.what = BaseWebViewActivity.NEED_UPDATE;
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("flist", flist);
            msg.setData(bundle);
        } else {
            msg.what = BaseWebViewActivity.UPDATE_FINISH;
        }
        mActivity.baseHandler.sendMessage(msg);
    }

    //检测已存在的已选游戏文件是否完整
    public boolean checkAllGameFiles() {
        // Runs on the path httpHandler takes when the local and net version strings match.
        mActivity.setHintText(mActivity.getResString("check_complete") + "...");
        mActivity.myLog("startCheckAllGameFiles");
        ArrayList<String> flist = new ArrayList<String>();
        Map<String, ArrayList<String>> files = new HashMap<String, ArrayList<String>>();
        //读取本地的列表文件
        List<String> excludeGames = mActivity.config.getExcludeGames();
        // A fresh TDF is used here, so the localTDF field is left unchanged.
        TDF localtdf = new TDF();
        String localListPath = mActivity.gamePath + mActivity.listFilename;
        // If the local list fails to load, files stays empty and the method returns true, so the
        // caller sends UPDATE_FINISH.
        if (localtdf.LoadFile(localListPath)) {
            for (int i = 0; i < localtdf.GetRecordCount(); i++) {
                //"section"可以是""(公共资源),但不能为null
                String netGameName = localtdf.GetStr(i, "section");
                if (!netGameName.equals("") && excludeGames.contains(netGameName)) {
                    continue;
                }
                if (!isInsideFolder(mActivity.gamePath, localtdf.GetStr(i, "path"))) {
                    continue;
                }
                ArrayList<String> filelist = new ArrayList<String>();
                filelist.add(localtdf.GetStr(i, "key"));
                filelist.add(localtdf.GetInt(i, "size") + "");
                files.put(localtdf.GetStr(i, "path"), filelist);
            }
        }
        //比较列表文件与本地文件，把不同和缺失的文件下载下来
        for (Map.Entry<String, ArrayList<String>> entry : files.entrySet()) {
            String checkFileName = entry.getKey();
            if (checkFileName.equals(".DS_Store")) continue;
            String netCheckNum = entry.getValue().get(0);
            Integer netCheckSize = Integer.parseInt(entry.getValue().get(1));

            File checkFile = new File(mActivity.gamePath + checkFileName);
            // A file missing on disk is queued without any MD5 work.
            if (!checkFile.exists()) {
                mActivity.myLog(checkFile.getPath() + " is not exists");
                flist.add(checkFileName);
                flist.add(netCheckSize.toString());
                flist.add(netCheckNum);
            } else {
                String localCheckNum = ComFunc.getFileMD5(checkFile);
                long localCheckSize = SysTools.getFileSize(checkFile);
                // Unlike CheckFiles, a null MD5 counts as a mismatch here, since
                // equalsIgnoreCase(null) is false. A size gap also queues the file, e.g. list size
                // 1024 against 1000 bytes on disk.
                if (!netCheckNum.equalsIgnoreCase(localCheckNum) || netCheckSize != localCheckSize) {
                    mActivity.myLog(checkFile.getPath() + " local:" + localCheckNum + ",tdf:" + netCheckNum);
                    mActivity.myLog(checkFile.getPath() + " local:" + localCheckSize + ",tdf:" + netCheckSize);
                    flist.add(checkFileName);
                    flist.add(netCheckSize.toString());
                    flist.add(netCheckNum);
                }
            }
        }
        if (flist.size() > 0) {
            // The list is delivered through a Timer 2000 ms later, and the method returns at once.
            final Timer timer = new Timer();     //任务调度器实例
            timer.schedule(new TimerTask() {   //延迟2秒发送更新列表
                public void run() {
                    timer.cancel(); // its one task runs, then its thread ends
                    Message msg = new Message();
                    msg.what = BaseWebViewActivity.NEED_UPDATE;
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("flist", flist);
                    msg.setData(bundle);
                    mActivity.baseHandler.sendMessage(msg);
                }
            }, 2000);
            // NEED_UPDATE is already scheduled, so the caller must not send UPDATE_FINISH on this
            // result.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the base is compared with a trailing separator
     * so a sibling such as "/data/game2" doesn't match "/data/game". An empty relative path
     * resolves to the base itself and gives false. Null or an IOException also gives false.
     */
    private static boolean isInsideFolder(String base, String relativePath) {
        if (relativePath == null) return false;
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = new File(base + relativePath).getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
