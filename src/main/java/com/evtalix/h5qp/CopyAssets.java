/*
 * Runs as a thread that prepares the game folder. It copies assets from source to target with
 * ComFunc.copyAssets, then unzips gamePath/release.zip into gamePath. After that it creates the
 * check file at checkFile if it is absent. release.zip is deleted only after both steps succeed,
 * so any failure leaves the archive in place.
 */
package com.evtalix.h5qp;

import android.content.Context;
import android.os.Message;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;

/**
 * Copies the bundled assets and unzips release.zip into gamePath, then sends COPY_ASSETS_FINISH. A
 * failure to unzip or to create the check file sends COPY_ASSETS_FAILED instead.
 */
public class CopyAssets extends Thread implements Runnable {
    private Context context;
    private BaseWebViewActivity mActivity = null;
    private String source;
    private String target;

    public CopyAssets(BaseWebViewActivity activity, Context context, String source, String target) {
        mActivity = activity;
        this.context = context;
        this.source = source;
        this.target = target;
    }


    @Override
    public void run() {
        mActivity.myLog("h5 files copy start");
        ComFunc.copyAssets(this.context, this.source, this.target);
        try {
            // An unzip failure returns before the check file is made, so that file still doesn't
            // exist afterwards.
            XZip.UnZipFolder(mActivity.gamePath + "release.zip", mActivity.gamePath);
        } catch (Exception e) {
            e.printStackTrace();
            unZipFailed();
            return;
        }

        //如果不存在则创建check文件
        File file = new File(mActivity.checkFile);
        // An existing check file is left as it is; only a failure to create a missing one reports
        // COPY_ASSETS_FAILED.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                unZipFailed();
                return;
            }
        }
        mActivity.myLog("h5 files copy end");
        // Deletion comes last, so the archive is still there whenever COPY_ASSETS_FAILED was sent.
        ComFunc.deleteFile(mActivity.gamePath + "release.zip");
        //通知复制完成
        Message msg = new Message();
        msg.what = BaseWebViewActivity.COPY_ASSETS_FINISH;
        mActivity.baseHandler.sendMessage(msg);
    }

    private void unZipFailed() {
        Message msg = new Message();
        msg.what = BaseWebViewActivity.COPY_ASSETS_FAILED;
        mActivity.baseHandler.sendMessage(msg);
    }
}
