/*
 * Holds one JmDNS instance for browsing HTTP services on the local network. addListener creates
 * the instance on demand. run, on its own thread, waits on this object's monitor; on each wake-up
 * it closes and drops the instance, so the next addListener starts a new one.
 */
package app.ui;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import logging.Log;

public final class ServiceDiscovery implements Runnable {
	
	private JmDNS jmdns;
	private Semaphore semaphore = new Semaphore(1);

	public final void addListener(ServiceListener listener) {
		try {
			if(jmdns == null)
				jmdns = JmDNS.create();
			((JmDNSImpl) jmdns).getCache().clear();
			jmdns.addServiceListener("_http._tcp.local.", listener);
		} catch(IOException ioe) {
			Log.logThrowable(ioe);
		}
	}

	public final void removeListener(ServiceListener listener) {
		if(jmdns != null)
			jmdns.removeServiceListener("_http._tcp.local.", listener);
	}
	
	@Override
	public final void run() {
		while(true) {
			try {
				synchronized(this) {
					// wait needs the monitor held, so a matching notify must also be made while
					// synchronized on this object.
					this.wait();
				}
				try {
					semaphore.acquire();
					if(jmdns != null)
						jmdns.close();
					jmdns = null;
				} finally {
					semaphore.release();
				}
			} catch(InterruptedException ie) {
				Log.logThrowable(ie);
			} catch(IOException ioe) {
				Log.logThrowable(ioe);
			}
		}
	}
}
