/*
 * Batches download tasks, runs them on a fixed set of worker threads and reports the batch result
 * to an outside Handler. Callers queue tasks with AddTask, then call Start. Start sums the sizes
 * and wakes the workers the constructor started. Workers take tasks through popPending, which
 * moves each task into the downing list, and post their events back to this Handler. handleMessage
 * moves each finished task to the complete or failed list and calls ChkCompleted. Once nothing is
 * pending or downing, ChkCompleted sends one HTTP_COMPLETED, HTTP_CANCEL or HTTP_FAILED for the
 * whole queue, tagged with the queue name.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evtalix.h5qp.gtea.utils.Trace;

import java.util.ArrayList;
import java.util.Vector;

public class DownLoadQue extends HttpHandler {
	protected String m_sName;
	protected ArrayList<DownLoadTask> m_szPending;//待下载
	protected ArrayList<DownLoadTask> m_szDowning;//正在下载队列
	protected ArrayList<DownLoadTask> m_szComplete;//下载完毕(成功)
	protected ArrayList<DownLoadTask> m_szFailed;//下载失败
	protected boolean m_bCancel;//是否在下载中取消了下载
	protected boolean m_bAutoDelThis;//是否在下载完成后自动删除下载线程
	protected long m_nTotalOkSize;//之前下载完成的任务的大小总和(用于在其它工作任务中累计当前下载任务完成大小)
	/**
	 * Set by Start to the sum of queued sizes plus one, and sent as the batch total in progress
	 * messages.
	 */
	protected long m_nTotalSize;
	protected int m_nTotalTaskNum;//任务数量
	protected int m_nOKTaskNum;
	/**
	 * Outside receiver of the batch-level progress, completion, failure and cancel messages.
	 */
	protected Handler m_Handle;
	protected Vector<DownLoadThread> m_szWorker;//工作线程队列
	
	protected void DownOK(String name, String locfile) {}
	
	//创建并启动工作线程
	public DownLoadQue(Handler handler, String sName, int multiThread, boolean bAutoDelThis) {
		m_Handle = handler;
		m_sName = sName;
		m_szPending = new ArrayList<DownLoadTask>();
		m_szDowning = new ArrayList<DownLoadTask>();
		m_szComplete = new ArrayList<DownLoadTask>();
		m_szFailed = new ArrayList<DownLoadTask>();
		m_bCancel = false;
		m_bAutoDelThis = bAutoDelThis;
		
		m_szWorker = new Vector<DownLoadThread>();
		// Each worker starts at once. Finding no task, it waits on its own monitor until Start or
		// DelThis notifies it.
		for (int i = 0; i < multiThread; ++i) {//几个多线程
			DownLoadThread worker = new DownLoadThread(this, true);
			worker.start();
			m_szWorker.add(worker);
		}
		
		m_nTotalSize = 0;
		m_nOKTaskNum = 0;
	}
	
	//名称
	public String getName() {
		return m_sName;
	}
	
	//handler回调Message
	@Override
	public void handleMessage(Message msg) {
		// Runs on this Handler's looper thread, while the messages come from the worker threads.
		Bundle b = msg.getData();
		switch (msg.what) {
		case TRACE:
			Trace.info(b.getString("msg"));
			break;
		case HTTP_PROGRESS:
			// The worker's payload is ignored, and the batch progress is rebuilt from all tasks.
			OnDownFileSize();
			break;
		case HTTP_COMPLETED:
		{
			this.m_nOKTaskNum++;
			
			// The name from the worker's message finds the task in the downing list. A name that
			// is not found leaves the lists unchanged, but the OK count has still risen.
			DownLoadTask task = popDowning(b.getString("name"));
			if (task != null) {
				// task.size here is the content length the worker last reported, when the server
				// sent one.
				m_nTotalOkSize += task.size;
				m_szComplete.add(task);
			}
			ChkCompleted();
		}
			break;
		case HTTP_FAILED:
		{
			synchronized(this) {
				// One failure drops every unstarted task, so the batch ends once the running
				// downloads finish.
				m_szPending.clear();
			}
			
			DownLoadTask task = popDowning(b.getString("name"));
			if (task != null)
				m_szFailed.add(task);
			
			ChkCompleted();
		}
			break;
		case HTTP_CANCEL:
			break;
		}
	}
	
	public void AddTask(String url, String name, String locfile, String ver, int size) {
		DownLoadTask task = new DownLoadTask();
		task.url = url;
		task.name = name;
		task.locfile = locfile;
		task.ver = ver;
		task.size = size;
		synchronized(this) {
			this.m_szPending.add(task);
		}
	}
	
	protected DownLoadTask popDowning(String name) {
		synchronized(this) {
			for (int i = 0; i < m_szDowning.size(); i++) {
				if (m_szDowning.get(i).name == name) {
					return m_szDowning.remove(i);
				}
			}
		}
		return null;
	}
	
	//DownLoadThread调用
	public DownLoadTask popPending() {
		synchronized(this) {
			if (m_szPending.isEmpty()) {
				return null;
			}
			else {
				// The oldest queued task goes out first and stays in the downing list until
				// handleMessage pops it by name.
				DownLoadTask task = m_szPending.remove(0);
				m_szDowning.add(task);
				return task;
			}
		}
	}
	
	public void Start() {
		m_nTotalSize = 0;
		m_nOKTaskNum = 0;
		// An empty queue completes at once without waking any worker.
		if (m_szPending.size() == 0) {
			DownCompleted();
		}
		else {
			for (int i = 0; i < m_szPending.size(); i++) {
				DownLoadTask task = m_szPending.get(i);
				m_nTotalSize += task.size;
			}
			// The extra byte keeps the total above zero: sizes 100 and 200 give 301, and an
			// all-zero batch gives 1.
			m_nTotalSize += 1;
			m_nTotalTaskNum = m_szPending.size();
			
			for (int i = 0; i < m_szWorker.size(); i++) {
				DownLoadThread worker = m_szWorker.get(i);
				// notify needs the worker's monitor; a worker waiting on it goes back to polling
				// popPending.
				synchronized (worker) {
					worker.notify();
				}
			}
		}
	}
	
	public void Cancel() {
		// Only unstarted tasks are dropped. Running downloads continue, and ChkCompleted reports
		// the cancel once they end, or at once when none is running.
		synchronized(this) {
			m_bCancel = true;
			m_szPending.clear();
		}
		ChkCompleted();
	}
	
	protected void OnDownFileSize() {
		synchronized(this) {
			// Finished tasks count in full; running ones add their current oksize. For example,
			// 300 finished plus 50 of a running task reports 350 against m_nTotalSize.
			long nTotalOkSize = this.m_nTotalOkSize;
			for (int i = 0; i < m_szDowning.size(); i++) {
				nTotalOkSize += m_szDowning.get(i).oksize;
			}
			
			Message msg = new Message();
            msg.what = HTTP_PROGRESS;
            Bundle b = new Bundle();
            b.putString("name", m_sName);
            b.putLong("size", m_nTotalSize);
            b.putLong("oksize", nTotalOkSize);
            msg.setData(b);
            m_Handle.sendMessage(msg);
		}
	}
	
	protected void DownFailed(String name, int respCode) {
		
		Message msg = new Message();
		msg.what = HTTP_FAILED;
		Bundle b = new Bundle();
		// The message names the queue, not the failed task; the task's response code goes under
		// respCode.
		b.putString("name", m_sName);
		b.putInt("respCode", respCode);
		msg.setData(b);
		
		m_Handle.sendMessage(msg);
	}
	
	//每个任务结束后都调用
	protected void ChkCompleted() {
		synchronized(this) {
			// Called after each completion or failure message and on Cancel; it returns early
			// while any task is queued or still running.
			if (m_szPending.isEmpty() == false) {
				return;
			}
			
			if (m_szDowning.isEmpty() == false) {
				return;
			}
			
			if (m_bCancel) {//下载中取消
				DownloadCancel();
			}
			else {
				if (m_szFailed.isEmpty()) {//没有下载失败的任务,则视为下载全部成功
					DownCompleted();
				}
				else {
					// Only the first failure is reported, however many tasks failed.
					DownLoadTask task = m_szFailed.get(0);
					DownFailed(task.name, task.respCode);
					
					if (m_bAutoDelThis) {
						DelThis();
					}
					else {
						ResetStatus();
					}
				}
			}
		}
	}
	
	//事件
	protected void DownCompleted() {
		// Counters and lists are cleared before the message goes out.
		ResetStatus();
		
		Message msg = new Message();
		msg.what = HTTP_COMPLETED;
		Bundle b = new Bundle();
		b.putString("name", m_sName);
		msg.setData(b);
		m_Handle.sendMessage(msg);
		
		if (m_bAutoDelThis) {
			DelThis();
		}
	}
	
	//事件
	protected void DownloadCancel() {
		ResetStatus();
		
		Message msg = new Message();
		msg.what = HTTP_CANCEL;
		Bundle b = new Bundle();
		b.putString("name", m_sName);
		msg.setData(b);
		m_Handle.sendMessage(msg);
		
		if (m_bAutoDelThis) {
			DelThis();
		}
	}
	
	//事件
	public void ResetStatus() {
		this.m_nTotalSize = 0;
		this.m_nTotalOkSize = 0;
		this.m_nTotalTaskNum = 0;
		this.m_nOKTaskNum = 0;
		this.m_bCancel = false;
		
		this.m_szPending.clear();
		this.m_szDowning.clear();
		this.m_szFailed.clear();
		this.m_szComplete.clear();
	}
	
	//销毁本身(也通知工作线程退出)
	public void DelThis() {
		ResetStatus();	
		
		for (int i = 0; i < m_szWorker.size(); i++) {
			// All flags are cleared before any worker is woken, so each woken worker sees
			// m_bLooping false and leaves run.
			m_szWorker.get(i).m_bLooping = false;
		}
		
		for (int i = 0; i < m_szWorker.size(); i++) {
			DownLoadThread worker = m_szWorker.get(i);
			synchronized (worker) {
				worker.notify();
			}
		}
		
		// The workers are forgotten, so a later Start wakes no thread.
		m_szWorker.clear();
	}
}
