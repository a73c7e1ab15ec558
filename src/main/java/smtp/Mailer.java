package smtp;

import java.io.IOException;
import java.io.OutputStream;

import app.sys.HostSystem;
import app.sys.SocketFactory;
import logging.Log;
import stunnel.StunnelConfig;

/**
 * Sends plain-text emails via SMTP. The connection to the server is closed after each message.
 */
public final class Mailer {
    private String host;
    private String username, password;
    /**
     * Holds 0, 1 or 2, which is passed unchanged to SmtpClient.connect as its mode.
     */
    private int securityMode = SMTP_SECURITY_NONE;
    /**
     * -1 means unset, and getEffectivePort then picks the port from the security mode.
     */
    private int port = -1;

    private boolean debug;

    private SocketFactory socketFactory;
    private SmtpClient client;
    private boolean connected = false;

    /**
     * Only read when tunneling, to decide whether the tunnel configuration must be rewritten.
     */
    private boolean settingsChanged;
    private String charset = "utf-8";

    /** The email is transported in plain text. */
    private static final int SMTP_SECURITY_NONE = 0;

    /** The connection uses TLS from the start. */
    private static final int SMTP_SECURITY_TLS = 1;

    /** The connection starts in plain text and is upgraded with STARTTLS. */
    private static final int SMTP_SECURITY_STARTTLS = 2;

    /** Creates an instance and logs whether the SSL tunnel is enabled. */
    public Mailer() {
        Log.info("SSL tunnel " + (StunnelConfig.isEnabled() ? "enabled" : "disabled"));
    }

    /** Sets the socket factory that will be used to create connections. */
    public final void setSocketFactory(SocketFactory factory) {
        this.socketFactory = factory;
    }

    /** Specifies whether debug logging should be enabled. */
    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Sets the address of the SMTP server to contact. */
    public final void setHost(String host) {
        this.host = host;
        this.settingsChanged = true;
    }

    /** Sets the port for the SMTP server to contact. By default the port follows the security mode. */
    public final void setPort(int port) {
        this.port = port;
        this.settingsChanged = true;
    }

    /** Specifies the required security level. The default value is SMTP_SECURITY_NONE. */
    public final void setSecurityMode(int mode) {
        this.securityMode = mode;
        this.settingsChanged = true;
    }

    /**
     * Sets the login credentials to use with the SMTP server.
     *
     * @param   username    The username.
     * @param   password    The password.
     */
    public final void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Sends a plaintext message.
     *
     * @param   from        The originator address.
     * @param   to          The destination address.
     * @param   subject     The message's subject.
     * @param   body        The message's body.
     * @throws  IOException Thrown if an error occurs.
     */
    public final void send(String from, String to, String subject, String body) throws IOException {
        // If SSL tunneling is active, make sure we're connected to the correct server.
        if (securityMode != SMTP_SECURITY_NONE && StunnelConfig.isEnabled()) {
            // The tunnel is rebuilt only after the host, port or mode changed, and any open
            // connection is dropped first.
            if (settingsChanged) {
                if (connected) {
                    // Disconnect from the current server.
                    client.disconnect();
                }

                // The tunnel listens on local port 25 and does TLS or STARTTLS itself, depending
                // on the mode.
                StunnelConfig.startTunnel(
                        host, getEffectivePort(), 25, securityMode == SMTP_SECURITY_STARTTLS);

                settingsChanged = false;
            }
        }

        try {
            if (!connected) {
                if (client == null) {
                    client = new SmtpClient();
                    client.setDebug(debug);
                    client.setSocketFactory(
                            socketFactory != null ? socketFactory : HostSystem.getSocketFactory());
                }

                // With a tunnel, the client speaks plain SMTP to its local end, so mode 0 is used.
                if (securityMode != SMTP_SECURITY_NONE && StunnelConfig.isEnabled()) {
                    client.connect("localhost", 25, SMTP_SECURITY_NONE);
                }
                else {
                    client.connect(host, getEffectivePort(), securityMode);
                }

                // Authenticates if either credential is set.
                if (username != null || password != null) {
                    client.authenticate(username, password);
                }
            }

            StringBuffer headers = new StringBuffer();
            client.mailFrom(from);
            headers.append("From: " + headerValue(from) + "\n");
            client.rcptTo(to);
            headers.append("To: " + headerValue(to) + "\n");
            headers.append("Subject: " + headerValue(subject) + "\n");
            // The charset named here must match the encoding used for the body below.
            headers.append("Content-Type: text/plain; charset=\"" + charset + "\"\n");
            headers.append("Content-Transfer-Encoding: 8bit\n");
            // A blank line ends the headers; the data stream turns these bare LFs into CRLFs.
            headers.append("\n");

            OutputStream data = client.startData();
            // Headers are encoded as US-ASCII, so any other characters become '?'.
            data.write(headers.toString().getBytes("US-ASCII"));
            data.write(body.getBytes(charset));

            client.endData();
            client.disconnect();
        }
        catch (IOException e) {
            // Drop the connection and mark it closed so the next send reconnects; the caller still
            // gets the error.
            client.disconnect();
            connected = false;
            throw e;
        }
    }

    private static String headerValue(String value) {
        if (value == null) {
            return null;
        }

        // Line breaks become spaces so that a value cannot start a new header line.
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    private int getEffectivePort() {
        int effectivePort = this.port;

        // Port defaults are 25 for mode 0, 465 for mode 1 and 587 for mode 2; an unknown mode
        // keeps -1.
        if (effectivePort == -1) {
            switch (securityMode) {
                case SMTP_SECURITY_NONE:
                    return 25;

                case SMTP_SECURITY_TLS:
                    return 465;

                case SMTP_SECURITY_STARTTLS:
                    return 587;
            }
        }

        return effectivePort;
    }
}
