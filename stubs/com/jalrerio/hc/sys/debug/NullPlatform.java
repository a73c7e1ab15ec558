package com.jalrerio.hc.sys.debug;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import app.sys.PlatformDriver;
import app.sys.SocketFactory;

/**
 * Stand-in for the panel's platform drivers (device code), chosen with -Djalrerio.platform=null:
 * a name, no serial ports, folders under the user's temp dir and plain sockets.
 */
public class NullPlatform implements PlatformDriver {
	public String getName() {
		return "null";
	}

	public String getSerial0() {
		return null;
	}

	public String getSerial1() {
		return null;
	}

	public String getDeployDir() {
		return new File(System.getProperty("java.io.tmpdir"), "jalrerio-deploy").getPath();
	}

	public String getConfigDir() {
		return new File(System.getProperty("java.io.tmpdir"), "jalrerio-config").getPath();
	}

	public SocketFactory getSocketFactory() {
		return new SocketFactory() {
			public Socket connect(String host, int port) throws IOException {
				return new Socket(host, port);
			}

			// A plain factory adds no layer: the given socket goes on as it is.
			public Socket connectVia(Socket socket, String host, int port) {
				return socket;
			}
		};
	}
}
