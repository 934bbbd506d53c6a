/*
 * Downloads one game's files into downloadPath/game/<name>/. The constructor creates the game's
 * queue and adds it to downloadQues. run repeats CheckThread's dynamic-mode check for a missing
 * section list and otherwise calls DownloadGameFiles. DownloadGameFiles reads the local list, or
 * failing that the downloaded list at checkThread.m_sFileListCPath, and queues each record of the
 * game that checkDownloadFile approves. It then starts the queue.
 */
package com.evtalix.h5qp;

import android.os.Message;

import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;

import java.io.File;
import java.io.IOException;

//用于下载某一游戏资源
public class DownloadGame extends Thread implements Runnable {

    public DownLoadQue downloadQue;

    private BaseWebViewActivity mActivity = null;
    private String gameName = "";

    public DownloadGame(BaseWebViewActivity activity, String name) {
        mActivity = activity;
        gameName = name;
        // The queue name "game/" + gameName matches the folder that AddDown and checkDownloadFile
        // use for this game.
        downloadQue = new DownLoadQue(mActivity.downLoadHandler, "game/" + gameName, 6, true);
        mActivity.downloadQues.add(downloadQue);
    }

    private void AddDown(String path, String key, int size) {
        String sUrl = mActivity.resUrl + path;
        // With gameName "poker" and path "img/a.png", the URL is resUrl + "img/a.png" and the file
        // is saved to downloadPath + "game/poker/img/a.png".
        String sSave = mActivity.downloadPath + "game/" + gameName + "/" + path;
        downloadQue.AddTask(sUrl, path, sSave, key, size);
    }

    /**
     * Same canonical-path test as CheckThread.isInsideFolder, but rooted at this game's download
     * folder, so a path such as "../other/x" is rejected.
     */
    private boolean isInsideGameFolder(String path) {
        if (path == null) return false;
        String base = mActivity.downloadPath + "game/" + gameName + "/";
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = new File(base + path).getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void DownloadGameFiles() {
        int update = 0;

        String filepath = "";
        String checkNum = "";
        int checkSize = 0;
        TDF localTDF = new TDF();
        //若本地列表文件存在,则读取该游戏范围内的文件;
        //若本地列表文件不存在,则读取本次下载的列表文件中该游戏及core的资源
        if (localTDF.LoadFile(mActivity.gamePath + mActivity.listFilename)) {
            // With a local list, only records whose section equals gameName are taken; "core"
            // records aren't added here.
            for (int i = 0; i < localTDF.GetRecordCount(); i++) {
                String section = localTDF.GetStr(i, "section");
                if (section != "" && section.equals(gameName)) {
                    filepath = localTDF.GetStr(i, "path");
                    checkNum = localTDF.GetStr(i, "key");
                    checkSize = localTDF.GetInt(i, "size");
                    //检测文件是否存在,存在则进行md5检测
                    if (isInsideGameFolder(filepath) && SysTools.checkDownloadFile(mActivity, filepath, checkNum, "game/" + gameName + "/")) {
                        // The path check comes first, so checkDownloadFile is never called for a
                        // path outside the game folder.
                        AddDown(filepath, checkNum, checkSize);
                        update++;
                    }
                }
            }
        } else if (localTDF.LoadFile(mActivity.checkThread.m_sFileListCPath + mActivity.listFilename)) {
            // Without a local list, the downloaded list is used and "core" records are taken along
            // with the game's own.
            for (int i = 0; i < localTDF.GetRecordCount(); i++) {
                String section = localTDF.GetStr(i, "section");
                if (section != "" && (section.equals(gameName) || section.equals("core"))) {
                    filepath = localTDF.GetStr(i, "path");
                    checkNum = localTDF.GetStr(i, "key");
                    checkSize = localTDF.GetInt(i, "size");
                    //检测文件是否存在,存在则进行md5检测
                    if (isInsideGameFolder(filepath) && SysTools.checkDownloadFile(mActivity, filepath, checkNum, "game/" + gameName + "/")) {
                        AddDown(filepath, checkNum, checkSize);
                        update++;
                    }
                }
            }
        }

        // update counts queued files; the queue is started even when it is 0.
        mActivity.myLog("downloadnum:" + (update));

        //启动下载
        downloadQue.Start();
    }

    @Override
    public void run() {
        // 如果bDynamic=true，先从section文件读取该用户的游戏列表
        if (mActivity.bDynamic && mActivity.config.getSection() == null) {
            Message msg = new Message();
            msg.what = BaseWebViewActivity.SECTION_NOT_FOUND;
            mActivity.baseHandler.sendMessage(msg);
        } else {
            DownloadGameFiles();
        }
    }
}
