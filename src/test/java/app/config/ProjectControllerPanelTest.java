/*
 * Runs ProjectController's panel calls against a local HTTP server that is started once for the
 * class on a free port. The server answers 401 unless the Basic credentials are admin:secret.
 * Otherwise it records the request body under method plus URI in the shared map and replies 200,
 * with "1.1.20" as the body of a GET and no body for other methods. Before each test the main
 * window is replaced by one whose showStatus appends "operation code" to that test's list, so
 * tests can check which status each call reports.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jalrerio.knxview.config.util.BinUtils;
import com.sun.net.httpserver.HttpServer;

import app.gui.MainWindow;

/**
 * The panel calls of ProjectController against a panel on 127.0.0.1 that takes user "admin",
 * password "secret", and keeps what each request sent under "METHOD path?query".
 */
public class ProjectControllerPanelTest extends WindowFixture {

	private static HttpServer server;
	private static String url;
	/**
	 * Shared by all tests, so entries persist between them; each test reads only the keys its own
	 * requests produce.
	 */
	private static Map<String, byte[]> received = new HashMap<>();

	/**
	 * An instance field, and JUnit makes a new instance per test, so each test starts with an
	 * empty list.
	 */
	private List<String> statuses = new ArrayList<>();

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void startPanel() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into url once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String auth = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());
			byte[] answer = exchange.getRequestMethod().equals("GET") ? "1.1.20".getBytes() : new byte[0];
			if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
			} else {
				received.put(exchange.getRequestMethod() + " " + exchange.getRequestURI(), body);
				// A zero-length answer is sent as -1, because 0 would announce a chunked body of
				// unknown length.
				exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopPanel() {
		server.stop(0);
	}

	@Before
	public void window() throws Exception {
		// Replaced before each test so status reports go to the current test's list.
		onEdt(() -> c.mainWindow = new MainWindow(c) {
			@Override
			public void showStatus(String operation, int code) {
				statuses.add(operation + " " + code);
			}
		});
	}

	@Test
	public void uploadProjectSendsTheProjectFileWithProgress() throws Exception {
		// Keeps the last done and total values the callback reported.
		long[] progress = new long[2];
		assertEquals(200, ProjectController.uploadProject(url, "admin", "secret", (done, total) -> {
			progress[0] = done;
			progress[1] = total;
		}));
		byte[] sent = received.get("POST /config/upload?name=project.zip");
		// Both equal the sent length, so the last callback reported the whole upload.
		assertEquals(sent.length, progress[0]);
		assertEquals(sent.length, progress[1]);

		File file = dir.newFile();
		Files.write(file.toPath(), sent);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Decoding with the same key bytes the upload was wrapped with gives the project zip back.
		BinUtils.decodeFile(file, zip, "knxview config".getBytes());
		List<String> names = new ArrayList<>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			names.add(e.getName());
		// The first entry must be config.xml under a directory; on failure the message lists all
		// entry names.
		assertTrue(names.toString(), names.get(0).endsWith("/config.xml"));

		// A wrong password returns the server's 401, and no progress callback is given.
		assertEquals(401, ProjectController.uploadProject(url, "admin", "wrong", null));
	}

	@Test
	public void uploadProjectFileSendsTheFile() throws Exception {
		File file = dir.newFile("saved.knxc");
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		assertEquals(200, ProjectController.uploadProjectFile(url, "admin", "secret", file, null));
		// The file name becomes the name query parameter, and the bytes go unchanged: five
		// written, five received.
		assertEquals(5, received.get("POST /config/upload?name=saved.knxc").length);
	}

	@Test
	public void physicalAddressIsReadAndWritten() {
		// The body of the server's GET answer is returned as the address.
		assertEquals("1.1.20", c.readPhysicalAddress(url, "admin", "secret"));
		c.writePhysicalAddress(url, "admin", "secret", "1.2.3");
		assertEquals("1.2.3", new String(received.get("PUT /knx/address")));
		// Only the write reports a status; the read adds none.
		assertEquals("[physicalAddress 200]", statuses.toString());
	}

	@Test
	public void installLoginIsWritten() {
		c.writeInstallLogin(url, "admin", "secret", "installer", "a&b");
		// The body is form-encoded, so the & in the password arrives as %26.
		assertEquals("login=installer&password=a%26b", new String(received.get("POST /install/login")));
		assertEquals("[installLogin 200]", statuses.toString());
	}
}
