/*
 * Drives the e-mail section's test button against a one-session SMTP server on the loopback
 * address and checks the message the program shows and what it sent. A one-time setup uses keytool
 * to make a certificate for localhost and points the default trust store at it. Each test fills
 * the section, starts the server on its own thread, and records both the dialog's text and the
 * client's lines.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.i18n.Messages;
import app.project.ConfigNode;
import app.sys.HostSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The e-mail section's test button in each encryption mode, against a small SMTP server on
 * 127.0.0.1 whose certificate for localhost the test makes with the JDK's keytool.
 */
public class EmailSmtpTesterTest extends WindowFixture {

	/**
	 * Built once in setUp and shared by the SSL listener and the STARTTLS upgrade.
	 */
	private static SSLContext serverContext;
	/**
	 * Every line the client sent, each ending in a newline; the server thread appends to it and
	 * the test reads it after the join.
	 */
	private String received = "";
	private String shown;

	@BeforeClass
	public static void setUp() throws Exception {
		File store = File.createTempFile("smtp", ".p12");
		// createTempFile only reserves a unique name; removing the empty file lets keytool create
		// the store itself instead of failing to read an empty one.
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		// A non-zero exit means no key pair was written, so stop here rather than fail later in
		// load.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "changeit".toCharArray());
		serverContext = SSLContext.getInstance("TLS");
		// No trust managers are given because the server side never checks client certificates.
		serverContext.init(kmf.getKeyManagers(), null, null);
		// The program checks the server against the default trust store.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		// These properties take effect only if set before the JVM builds its default SSL context.
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Test
	public void sendsWithoutEncryption() throws Exception {
		sendTest("none", false, "250 ok");
		assertEquals(Messages.get("email.smtp.test.success"), shown);
		assertTrue(received.contains("Subject: " + Messages.get("email.smtp.test.subject")));
	}

	@Test
	public void sendsOverSsl() throws Exception {
		sendTest("ssl", false, "250 ok");
		assertEquals(Messages.get("email.smtp.test.success"), shown);
		assertTrue(received.contains("MAIL FROM: <from@example.org>"));
	}

	@Test
	public void sendsAfterStarttlsWithLogin() throws Exception {
		sendTest("starttls", true, "250 ok");
		assertEquals(Messages.get("email.smtp.test.success"), shown);
		// AUTH PLAIN carries Base64 of NUL, user name, NUL, password.
		assertTrue(received.contains("AUTH PLAIN " + Base64.getEncoder().encodeToString("\0joe\0secret".getBytes())));
	}

	@Test
	public void showsTheServersRefusal() throws Exception {
		sendTest("none", false, "550 sender refused");
		// The failure text is the message, a blank line, then the server's reply line.
		assertEquals(Messages.get("email.smtp.test.failure.smtp") + "\n\n550 sender refused\n", shown);
	}

	@Test
	public void tunnelCommandRunsWithoutThePanelsPlatformDriver() {
		// This machine has none of the panel's platform driver classes.
		assertTrue(HostSystem.exec("true", null));
	}

	/** Fills the e-mail section, presses its test button and answers the dialog that follows. */
	private void sendTest(String encryption, boolean login, String mailFromReply) throws Exception {
		// Port 0 takes any free port and a backlog of 1 suits the single session; in ssl mode TLS
		// starts at connect, in the other modes it starts plain.
		ServerSocket server = "ssl".equals(encryption)
				? serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())
				: new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The session runs beside this thread, which fills the form and answers the dialog.
		Thread smtp = new Thread(() -> serve(server, "starttls".equals(encryption), mailFromReply));
		smtp.start();
		ConfigNode email = sec("sectionId.email");
		email.setValue("smtpHost", "localhost");
		email.setValue("smtpPort", Integer.valueOf(server.getLocalPort()));
		email.setValue("smtpAuth", Boolean.valueOf(login));
		email.setValue("smtpUsername", "joe");
		email.setValue("smtpPassword", "secret");
		email.setValue("smtpEncryption", encryption);
		email.setValue("emailFrom", "from@example.org");
		email.setValue("emailTo", "to@example.org");
		// The one-argument setValue fires the parameter's event listener, which runs the send.
		shown = answer("OK", () -> email.getParameter("testEmail").setValue(null));
		// The 20-second limit keeps a hung session from blocking the test, and closing frees the
		// port.
		smtp.join(20000);
		server.close();
	}

	/** Answers one SMTP session and keeps what the client sent. */
	private void serve(ServerSocket server, boolean starttls, String mailFromReply) {
		try (Socket plain = server.accept()) {
			Socket s = plain;
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			out.write("220 ready\r\n".getBytes());
			String line;
			while ((line = in.readLine()) != null) {
				received += line + "\n";
				// Once DATA has been seen, body lines get no reply until ".", which is checked
				// first and answered "250 queued".
				String reply = line.startsWith("EHLO") ? "250 hello" : line.startsWith("STARTTLS") ? "220 go ahead"
						: line.startsWith("AUTH") ? "235 ok" : line.startsWith("MAIL") ? mailFromReply
						: line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye"
						: line.equals(".") ? "250 queued" : received.contains("DATA") ? null : "250 ok";
				if (reply != null) {
					out.write((reply + "\r\n").getBytes());
					out.flush();
				}
				if (starttls && line.startsWith("STARTTLS")) {
					// Wraps the existing connection, with this end as server; "220 go ahead" has
					// already gone out in plain text.
					SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(s, null, s.getPort(), true);
					tls.setUseClientMode(false);
					s = tls;
					in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					out = s.getOutputStream();
				}
				// Leaving the loop closes the accepted socket through the try block.
				if (line.startsWith("QUIT")) break;
			}
		} catch (Exception ex) {
			// The error lands in received so that a failed assertion on it shows what went wrong.
			received += ex;
		}
	}
}
