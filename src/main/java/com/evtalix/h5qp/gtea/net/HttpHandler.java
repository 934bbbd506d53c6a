/*
 * Handler base that defines the five message codes, 0 to 4, posted by download workers, queues and
 * Http requests.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Handler;

public class HttpHandler extends Handler {
	public static final int TRACE	= 0x0000;
	public static final int HTTP_PROGRESS = 0x0001;
	public static final int HTTP_COMPLETED	= 0x0002;
	public static final int HTTP_FAILED		= 0x0003;
	public static final int HTTP_CANCEL = 0x0004;
}
