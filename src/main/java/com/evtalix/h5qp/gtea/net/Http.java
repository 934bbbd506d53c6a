/*
 * Wraps OkHttp for two jobs: saving a URL to a file with progress callbacks, and fetching a URL
 * into memory for an HttpHandler. The file download runs either on the caller's thread or on
 * OkHttp's threads. It reports through DownloadProgressListener: onDownloadSize after every chunk,
 * then onDownloadOK once the streams are closed, or onDownloadError. get_async instead posts
 * HTTP_COMPLETED or HTTP_FAILED messages.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtalix.h5qp.gtea.utils.ByteArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Http {
	
	public static void downloadFileOKHttp_Async(final String url, final String destFilePath, final DownloadProgressListener listener, OkHttpClient cli) {
		final File file = new File(destFilePath);

		try {
			// Any old file is removed first; if that fails, the error is reported and no request
			// is made.
			if (file.exists()) {
				if (!file.delete()) {
					throw new IOException("delete failed: " + destFilePath);
				}
			}

			// destFilePath must contain a '/'. For example, /data/x/a.zip gives the folder
			// /data/x, which is created if absent.
			String dir_path = destFilePath.substring(0, destFilePath.lastIndexOf("/"));

			File dir = new File(dir_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (IOException e) {
			Log.e("H5qp", e.toString());
			listener.onDownloadError();
			return;
		}
		
		// A null client falls back to the shared one.
		if (cli == null)
			cli = OkHttpManager.getInstance();
		
		Request request = new Request.Builder().url(url).build();
		cli.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				// Runs on an OkHttp thread, as does onResponse, so every listener call from this
				// download happens off the caller's thread.
				Log.e("H5qp", e.toString());
				listener.onDownloadError();
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
	
				long total = 0;
				long contentLength = 0;
				InputStream is = null;
				byte[] buf = new byte[2048];
				int len = 0;
				FileOutputStream fos = null;
				// A non-2xx status is an error, and the file is not created.
				if (false == response.isSuccessful()) {
					response.close();
					listener.onDownloadError();
					return;
				}
				
				try {
					// contentLength is -1 when the server sends no length, and it is passed on
					// unchanged.
					contentLength = response.body().contentLength();
					is = response.body().byteStream();
					fos = new FileOutputStream(file);
					
					while (true) {
						len = is.read(buf);
						if (len == -1) {
							break;
						}
						total += len;
						fos.write(buf, 0, len);
						// total is cumulative: reads of 2048, 2048 and 904 bytes report 2048, 4096
						// and 5000.
						listener.onDownloadSize(total, contentLength);
					}
					fos.flush();
					
				} catch (IOException e) {
					Log.e("H5qp", e.toString());
					listener.onDownloadError();
					return;
				} finally {
					// The streams are closed before onDownloadOK, so the file is complete when the
					// listener checks it. A close failure reports an error instead of success.
					try {
						if (is != null) is.close();
						if (fos != null) fos.close();
					} catch (IOException e) {
						Log.e("H5qp", e.toString());
						listener.onDownloadError();
						return;
					}
				}

				listener.onDownloadOK();
			}
		});
	}
	
	/**
	 * Same steps as the async version, but blocking: the request and every listener call run on
	 * the calling thread.
	 */
	public static void downloadFileOKHttp_Sync(final String url, final String destFilePath, final DownloadProgressListener listener, OkHttpClient cli) {
		long total = 0;
		long contentLength = 0;
		InputStream is = null;
		byte[] buf = new byte[2048];
		int len = 0;
		FileOutputStream fos = null;
		Response response = null;
		File file = new File(destFilePath);
		try {
			if (file.exists()) {
				if (!file.delete()) {
					throw new IOException("delete failed: " + destFilePath);
				}
			}

			String dir_path = destFilePath.substring(0, destFilePath.lastIndexOf("/"));

			File dir = new File(dir_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (IOException e) {
			Log.e("H5qp", e.toString());
			listener.onDownloadError();
			return;
		}

		if (cli == null)
			cli = OkHttpManager.getInstance();

		Request request = new Request.Builder().url(url).build();
		Call call = cli.newCall(request);
		
		try {
			// Connection and timeout failures land here and report an error.
			response = call.execute();
		} catch (IOException e) {
			e.printStackTrace();
			listener.onDownloadError();
			return;
		}

		if (false == response.isSuccessful()) {
			response.close();
			listener.onDownloadError();
			return;
		}
		
		try {
			contentLength = response.body().contentLength();
			is = response.body().byteStream();
			fos = new FileOutputStream(file);

			while (true) {
				len = is.read(buf);
				if (len == -1) {
					break;
				}
				total += len;
				fos.write(buf, 0, len);
				listener.onDownloadSize(total, contentLength);
			}
			fos.flush();
		} catch (IOException e) {
			Log.e("H5qp", e.toString());
			listener.onDownloadError();
			return;
		} finally {
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				Log.e("H5qp", e.toString());
				listener.onDownloadError();
				return;
			}
		}

		listener.onDownloadOK();
	}
	
	//一直由回调至(receiver=Handler)结束
	public static void get_async(final String url, final HttpHandler handler) {
		
		OkHttpClient cli = OkHttpManager.getInstance();
		Request request = new Request.Builder().url(url).build();		
		cli.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("H5qp", e.toString());
				Message msg = new Message();
				msg.what = HttpHandler.HTTP_FAILED;
				// Failure messages carry no data.
				handler.sendMessage(msg);
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
	
				long contentLength = 0;
				InputStream is = null;
				byte[] buf = new byte[2048];
				int len = 0;
				ByteArray bytes = new ByteArray();
				int respCode = 0;
				
				try {
					// The status is not checked: any response body is read in full, and its code
					// is sent under code next to the bytes under response.
					contentLength = response.body().contentLength();
					is = response.body().byteStream();
					respCode = response.code();
					while (true) {
						len = is.read(buf);
						if (len == -1) {
							break;
						}
						bytes.writeBytes(buf, len);
					}
					
					bytes.setPosition(0);
				} catch (IOException e) {
					Log.e("H5qp", e.toString());
					Message msg = new Message();
					msg.what = HttpHandler.HTTP_FAILED;
					handler.sendMessage(msg);
					return;
				} finally {
					try {
						if (is != null) is.close();
					} catch (IOException e) {
						Log.e("H5qp", e.toString());
						Message msg = new Message();
						msg.what = HttpHandler.HTTP_FAILED;
						handler.sendMessage(msg);
						return;
					}
				}

				Message msg = new Message();
				msg.what = HttpHandler.HTTP_COMPLETED;
				Bundle b = new Bundle();
				b.putInt("code",  respCode);
				b.putByteArray("response", bytes.cloneRawData());
				msg.setData(b);
				handler.sendMessage(msg);
			}
		});
	}
}
