package ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

import app.sys.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import logging.Log;

/**
 * A socket factory that creates SSL connections. Server certificates are checked against the
 * default trust store and the host name.
 *
 * <p>To create a plain socket that upgrades to SSL using the STARTTLS protocol, instantiate a
 * regular socket using {@code Socket}'s constructor and call {@code connectVia}.
 */
public final class SslSocketFactory implements SocketFactory {
    /**
     * Created once by getFactory and then shared by all instances.
     */
    private static SSLSocketFactory factory;

    /**
     * Returns a SSL socket factory.
     *
     * @return  A SSL socket factory.
     */
    private static synchronized SSLSocketFactory getFactory() {
        if (factory != null) {
            return factory;
        }

        try {
            // Prepare the SSL context with the default trust managers.
            SSLContext context = SSLContext.getInstance("SSL");
            // Null managers select the default key managers and the default trust store.
            context.init(null, null, new SecureRandom());

            // Grab the socket factory.
            factory = context.getSocketFactory();
        }
        catch (Exception e) {
            Log.logThrowable(e);
        }

        // If setup failed, fall back to the platform default factory; the error has already been
        // logged.
        if (factory == null) {

            // The factory creation has failed.
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }

        return factory;
    }

    /** Initializes a factory. */
    public SslSocketFactory() {

        // Decorative
    }

    public Socket connect(String host, int port) throws IOException {
        return verifyHostname(getFactory().createSocket(host, port));
    }

    public Socket connectVia(Socket socket, String host, int port) throws IOException {
        // Layers TLS over the connected plain socket; closing the TLS socket also closes the plain
        // one.
        return verifyHostname(getFactory().createSocket(socket, host, port, true));
    }

    /** Makes the handshake check that the server certificate matches the host name. */
    private static Socket verifyHostname(Socket socket) {
        // Sockets that are not SSLSockets are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLParameters parameters = sslSocket.getSSLParameters();
            // This is set before the handshake, which starts on the first I/O, so the certificate
            // gets checked against the host name.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
        }

        return socket;
    }
}
