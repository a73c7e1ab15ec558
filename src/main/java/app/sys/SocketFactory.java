/*
 * Opens sockets to a host and port, either directly or through an existing socket.
 */
package app.sys;

import java.io.IOException;
import java.net.Socket;

public interface SocketFactory {
	Socket connect(String host, int port) throws IOException;
	
	Socket connectVia(Socket socket, String host, int port) throws IOException;
}
