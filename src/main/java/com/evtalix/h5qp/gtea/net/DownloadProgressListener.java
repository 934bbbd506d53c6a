/*
 * Download callbacks: cumulative progress, success after the file is closed, and failure.
 */
package com.evtalix.h5qp.gtea.net;

public interface DownloadProgressListener {
	public void onDownloadSize(long added, long size);
	public void onDownloadOK();
	public void onDownloadError();
}
