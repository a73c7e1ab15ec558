package app.ui;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import app.log.AppLog;

/**
 * Holds one JmDNS instance for HTTP service listeners. The run() loop closes it when notified.
 */
final class ServiceDiscovery implements Runnable {
	
	private JmDNS jmdns;

	final void addListener(ServiceListener listener) {
		try {
			// Created lazily and again after run() has closed it and set it to null.
			if(jmdns == null)
				jmdns = JmDNS.create();
			((JmDNSImpl) jmdns).getCache().clear();
			jmdns.addServiceListener("_http._tcp.local.", listener);
		} catch(IOException ioe) {
			AppLog.log(ioe);
		}
	}

	final void removeListener(ServiceListener listener) {
		if(jmdns != null)
			jmdns.removeServiceListener("_http._tcp.local.", listener);
	}
	
	@Override
	public final void run() {
		while(true) {
			try {
				synchronized(this) {
					// Waits until notify() is called on this object.
					this.wait();
				}
				Semaphore semaphore = null;
				try {
					semaphore.acquire();
					if(jmdns != null)
						jmdns.close();
					// Cleared so the next addListener creates a new instance.
					jmdns = null;
				} finally {
					semaphore.release();
				}
			} catch(InterruptedException ie) {
				AppLog.log(ie);
			} catch(IOException ioe) {
				AppLog.log(ioe);
			}
		}
	}
}
