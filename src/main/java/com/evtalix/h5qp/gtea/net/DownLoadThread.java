/*
 * Worker that drains its DownLoadQue. run takes tasks through popPending, downloads each one
 * synchronously through Http on this thread, and waits on its own monitor when none are left. Http
 * calls back into this listener, which posts TRACE, HTTP_PROGRESS, HTTP_COMPLETED or HTTP_FAILED
 * messages, tagged with the task name, to the queue's Handler. m_Task holds the task in progress
 * and is read by those callbacks.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;

import okhttp3.OkHttpClient;

public class DownLoadThread extends Thread implements DownloadProgressListener {
	/**
	 * Cleared by DownLoadQue.DelThis; once it is false, run exits after its current pass.
	 */
	public volatile boolean m_bLooping;
	private DownLoadQue m_DownQue;
	private DownLoadTask m_Task;
	private OkHttpClient mHttp = null;
	/**
	 * When true, a task with a non-empty ver must match the downloaded file's MD5.
	 */
	private boolean m_bChkVer;
	
	public DownLoadThread(DownLoadQue downQue, boolean bChkVer) {
		mHttp = OkHttpManager.getInstance();
		m_bLooping = true;
		m_DownQue = downQue;
		m_bChkVer = bChkVer;
	}

	@Override
	public void onDownloadSize(long added, long size) {
		// added is the cumulative byte count, not the size of the last chunk.
		m_Task.oksize = added;
		// Overwritten with the reported content length. OkHttp gives -1 when the server sends
		// none, and the queued size is kept.
		if (size >= 0) m_Task.size = size;
		
		Bundle b = new Bundle();
		b.putString("name", m_Task.name);
		b.putLong("size", m_Task.size);
		b.putLong("oksize", m_Task.oksize);
		Message msg = new Message();
		msg.what = HttpHandler.HTTP_PROGRESS;
		msg.setData(b);
		this.m_DownQue.sendMessage(msg);
	}
	
	@Override
	public void onDownloadOK() {
		Bundle b = new Bundle();
		Message msg = new Message();
		
		boolean bChkVer = m_bChkVer;
		// A null or empty ver skips the check even when checking is on.
		if (m_Task.ver == null || m_Task.ver.isEmpty()) {
			bChkVer = false;
		}
		
		trace("下载" + m_Task.url + "完毕，开始校验");
		
		File file = new File(m_Task.locfile);
		if (!file.exists()) {
			trace("下载" + m_Task.url + "失败，写入文件错误");
			msg.what = HttpHandler.HTTP_FAILED;
		}
		else if (bChkVer)  {
			String md5 = ComFunc.getFileMD5(file);
			
			// The comparison ignores case, so upper- or lower-case hex digests both match.
			if (md5.equalsIgnoreCase(m_Task.ver)) {
				msg.what = HttpHandler.HTTP_COMPLETED;
			}
			else {
				trace("校验" + m_Task.locfile + "失败,down:" + md5 + ",need:" + m_Task.ver);
				msg.what = HttpHandler.HTTP_FAILED;
				// A mismatched file is deleted, so no bad copy stays at locfile.
				file.delete();
			}
		}
		
		else {
			trace("跳过校验" + m_Task.url);
			msg.what = HttpHandler.HTTP_COMPLETED;
		}
		
		// The queue finds the task in its downing list by this name.
		b.putString("name", m_Task.name);
		msg.setData(b);
		
		m_DownQue.sendMessage(msg);
		
		synchronized (this) {
			try {
				this.notify();
			}
			catch (IllegalMonitorStateException e) {
				Log.e("H5qp", e.getMessage());
			}	
		}
	}

	@Override
	public void onDownloadError() {
		Bundle b = new Bundle();
		Message msg = new Message();
		
		trace("下载" + m_Task.url + "失败");
		
		msg.what = HttpHandler.HTTP_FAILED;
		b.putInt("respCode", m_Task.respCode);
		b.putString("name", m_Task.name);
		msg.setData(b);
		
		m_DownQue.sendMessage(msg);
	}
	
	public void trace(String msg) {
		Bundle b = new Bundle();
		b.putString("msg",  msg);
		Message mm = new Message();
		mm.setData(b);
		mm.what = HttpHandler.TRACE;
		m_DownQue.sendMessage(mm);
	}
	
	//worker
	@Override
	public void run() {
		String url = null;
	
		while (m_bLooping == true) {
			m_Task = m_DownQue.popPending();//是否有下载任务
			while (m_Task != null) {
				url = m_Task.url;
				if (m_Task.ver != null && m_Task.ver.length() > 0) {  
					// ver is sent as a query parameter: a url ending a.zip with ver abc is fetched
					// as a.zip?ver=abc.
					url = url + "?ver=" + m_Task.ver;  
				}  
				
				trace("开始下载" + url + "--->" +  m_Task.locfile);
				// Blocks until the file is written or fails, and the listener callbacks run on
				// this thread before it returns.
				Http.downloadFileOKHttp_Sync(url, m_Task.locfile, this, mHttp);
				
				// Keeps draining, without waiting, while tasks remain.
				m_Task = m_DownQue.popPending();//继续是否有下载任务
			}
			
			synchronized(this) {
				try {
					// Sleeps until Start or DelThis notifies. Tasks added, or looping cleared, before
					// this point are seen here, so an earlier notify is not lost. After waking,
					// m_bLooping decides whether to poll again or exit.
					if (m_bLooping && m_DownQue.m_szPending.isEmpty()) this.wait();//等待
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
