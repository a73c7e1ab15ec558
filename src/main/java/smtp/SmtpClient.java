package smtp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import app.sys.SocketFactory;
import app.util.Base64;
import logging.Log;

/** A simple client for the SMTP protocol. */
final class SmtpClient {
    private Socket socket = null;
    private BufferedReader reader = null;
    private BufferedOutputStream writer = null;
    private DotStuffingOutputStream dataStream;

    private SocketFactory socketFactory;
    private boolean debug;

    /** Initializes a client with the default configuration. */
    public SmtpClient() {

        // Do nothing.
    }

    /** Sets the socket factory that will be used to create connections. */
    public final void setSocketFactory(SocketFactory factory) {
        this.socketFactory = factory;
    }

    /** Specifies whether debug logging should be enabled. */
    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Connects to a SMTP server.
     *
     * @param   host        The address of the SMTP server.
     * @param   port        The port on which to connect.
     * @param   mode        One of 0 (plaintext) , 1 (TLS) or 2 (STARTTLS).
     */
    public final void connect(String host, int port, int mode) throws IOException {
        if (mode == 1) {

            // TLS-secured connection.
            socket = socketFactory.connect(host, port);
        }
        else {

            // Plaintext connection (also used by STARTTLS).
            socket = new Socket(host, port);
        }

        greet(true);

        if (mode == 2) {

            // Ask the server to start TLS, create a new socket, and greet again.
            sendCommand("STARTTLS", 220);
            socket = socketFactory.connectVia(socket, host, port);
            greet(false);
        }
    }

    private void greet(boolean readGreeting) throws IOException {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        writer = new BufferedOutputStream(socket.getOutputStream());

        // Make sure this doesn't hang indefinitely.
        socket.setSoTimeout(30000);

        // Read the greeting.
        if (readGreeting) {
            readReply(220);
        }

        // Send the EHLO command.
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            Log.info("Failed to get hostname for localhost; missing entry in /etc/hosts ?");
            hostName = "box";
        }

        sendCommand("EHLO " + hostName, 250);
    }

    /**
     * Authenticates with the SMTP server.
     *
     * @param   username    The username for authentication.
     * @param   password    The password for authentication.
     * @throws  IOException Thrown if the command fails.
     */
    public final void authenticate(String username, String password) throws IOException {

        // Uses the AUTH PLAIN mechanism, whose message format is:
        //
        // message               = [authzid] UTF8NUL authcid UTF8NUL passwd
        // UTF8NUL               = %x00
        //
        // Thus, the full message is: 0x00 <username> 0x00 <password>.

        String authString = '\u0000' + username + '\u0000' + password;
        authString = Base64.encode(authString);
        sendCommand("AUTH PLAIN " + authString, 235);
    }

    /**
     * Specifies the originator of the message.
     *
     * @param   from        The sender's email address.
     * @throws  SmtpException   Thrown if the command fails.
     */
    public final void mailFrom(String from) throws IOException {
        sendCommand("MAIL FROM: " + checkedAddress(from), 250);
    }

    /**
     * Specifies a message recipient.
     *
     * @param   to          The recipient's email address.
     * @throws  SmtpException   Thrown if the command fails.
     */
    public final void rcptTo(String to) throws IOException {
        sendCommand("RCPT TO: " + checkedAddress(to), 250);
    }

    /**
     * Returns an output stream to which to write the body of the message.
     *
     * @throws  SmtpException   Thrown if the command fails.
     */
    public final OutputStream startData() throws IOException {
        sendCommand("DATA", 354);
        return dataStream = new DotStuffingOutputStream(writer);
    }

    /**
     * Finishes writing the body of the message and tell the SMTP server to queue it for delivery.
     *
     * @throws  SmtpException   Thrown if the command fails.
     */
    public final void endData() throws IOException {
        if (dataStream != null) {
            dataStream.close();
            sendCommand("\r\n.", 250);
            dataStream = null;
        }
    }

    /** Closes the current connection to the server. */
    public final void disconnect() {
        try {
            endData();
        }
        catch (IOException e) {
            // Do nothing.
        }

        if (writer != null) {
            try {
                sendCommand("QUIT", 221);
            }
            catch (IOException e) {
                // Do nothing.
            }

            try {
                writer.close();
            }
            catch (IOException e) {
                // Do nothing.
            }
        }

        try {
            if (reader != null) {
                reader.close();
            }
        }
        catch (IOException e) {
            // Do nothing.
        }

        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) {
            // Do nothing.
        }
    }

    private void sendCommand(String command, int expectedCode) throws IOException {
        writer.write((command + "\r\n").getBytes());
        writer.flush();
        readReply(expectedCode);
    }

    private void readReply(int expectedCode) throws IOException {
        StringBuffer responseAll = null;

        if (debug) {
            responseAll = new StringBuffer();
        }

        String response;
        while ((response = reader.readLine()) != null) {
            if (debug) {
                responseAll.append(response).append("\n");
            }

            if (response.length() < 4) {
                throw new SmtpException("Malformed reply");
            }

            if (response.charAt(3) == '-') {

                // Multiple-line reply. Keep reading.
                continue;
            }

            if (response.charAt(3) != ' ') {
                throw new SmtpException("Malformed reply");
            }

            int code = -1;

            try {
                code = Integer.parseInt(response.substring(0, 3));
            }
            catch (NumberFormatException e) {
                throw new SmtpException("Malformed reply");
            }

            if (code == expectedCode) {
                return;
            }
            else if (debug) {
                throw new SmtpException(responseAll.toString());
            }
            else {
                throw new SmtpException();
            }
        }

        throw new SmtpException("Empty response");
    }

    private static String checkedAddress(String address) throws SmtpException {
        String wrapped = wrapAddress(address);

        if (wrapped.indexOf('\r') >= 0 || wrapped.indexOf('\n') >= 0) {
            throw new SmtpException("Malformed address");
        }

        return wrapped;
    }

    private static String wrapAddress(String address) {
        int i = address.indexOf('<');
        int j = address.indexOf('>');

        if (i >= 0 && j >= 0 && j > i) {
            return address.substring(i, j + 1);
        }
        else if (i >= 0) {
            return address.substring(i) + '>';
        }
        else if (j >= 0) {
            return '<' + address.substring(0, j + 1);
        }
        else {
            return '<' + address + '>';
        }
    }
}
