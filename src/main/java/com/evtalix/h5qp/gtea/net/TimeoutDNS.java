/*
 * Implements OkHttp's Dns by running InetAddress.getAllByName on a new thread for each lookup and
 * waiting at most timeoutMs for the FutureTask.
 */
package com.evtalix.h5qp.gtea.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * System DNS lookup that gives up after the given milliseconds, so a hanging resolver cannot stall
 * a request past its own timeouts.
 */
public class TimeoutDNS implements Dns {
	private final long timeoutMs;

	public TimeoutDNS(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	@Override
	public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
		FutureTask<List<InetAddress>> task = new FutureTask<List<InetAddress>>(new Callable<List<InetAddress>>() {
			@Override
			public List<InetAddress> call() throws Exception {
				return Arrays.asList(InetAddress.getAllByName(hostname));
			}
		});
		new Thread(task, "dns-" + hostname).start();
		try {
			return task.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// cancel(true) interrupts the lookup thread, but the wait here has already ended
			// either way.
			task.cancel(true);
			// Timeout, interruption and resolver failure all become UnknownHostException, the only
			// checked exception Dns.lookup declares, with the original error as cause.
			UnknownHostException uhe = new UnknownHostException("lookup of " + hostname + " failed");
			uhe.initCause(e);
			throw uhe;
		}
	}
}
