/*
 * Lazily builds one shared OkHttpClient with double-checked locking. Because the field is
 * volatile, the unlocked first check sees a fully built client. The second check inside the lock
 * stops two threads from building two clients. It uses 10-second timeouts and allows 320 requests
 * in all, 25 per host.
 */
package com.evtalix.h5qp.gtea.net;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class OkHttpManager {

	private static volatile OkHttpClient instance = null;
	
	public static OkHttpClient getInstance() {
		if (instance == null) {
			synchronized(OkHttpManager.class) {
				if (instance != null) return instance;
				Dispatcher dispatcher = new Dispatcher();
        		dispatcher.setMaxRequests(320);
        		dispatcher.setMaxRequestsPerHost(25);
				instance = new OkHttpClient.Builder()
		            .writeTimeout(10, TimeUnit.SECONDS)
		            .connectTimeout(10, TimeUnit.SECONDS)
		            .readTimeout(10, TimeUnit.SECONDS)
		            .dispatcher(dispatcher)
		            .dns(new TimeoutDNS(1000))
		            .build();
			}
		}
		
    	return instance;
    }
}
