/*
 * One download's data, filled by DownLoadQue.AddTask; the volatile fields are updated by the
 * worker running it.
 */
package com.evtalix.h5qp.gtea.net;

public final class DownLoadTask {//下载任务单元:由下载列表队列DownLoadQue产生,由下载线程DownLoadThread取走并执行下载
	volatile int respCode;
	String url;
	String name;
	String locfile;
	String ver;//版本号,也用于MD5校验
	volatile long oksize;//已下载大小
	volatile long size;//文件总大小
}
