/*
 * Each test serves an /info text from a loopback server and reads it back through fetchDeviceInfo.
 * It then asks DeviceMenu.checkDevice about a project's platform and version; null means the
 * project may go, non-null means it is refused. panel keeps the server in a field so the @After
 * method can stop it.
 */
package app.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.config.ProjectController;
import app.http.DeviceInfo;
import app.platform.Platform;
import app.project.KnxVersion;

/**
 * A project goes to a panel only when the panel's platform is the project's and the panel takes
 * the version the project needs.
 */
public class DeviceMenuTest {

	private HttpServer server;

	private DeviceInfo panel(String info) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/info", exchange -> {
			// The length is counted in chars; it matches the bytes written only while the text is
			// ASCII, as in these tests.
			exchange.sendResponseHeaders(200, info.length());
			exchange.getResponseBody().write(info.getBytes());
			exchange.close();
		});
		server.start();
		return ProjectController.fetchDeviceInfo("http://127.0.0.1:" + server.getAddress().getPort(), "u", "p");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void projectForThePanelsPlatformAndVersionGoes() throws Exception {
		DeviceInfo info = panel("codeName=hc2\npart=l\nversion=1.20\n");
		// An hc2-l panel at 1.20 takes a V1_19 project of its own platform.
		assertNull(DeviceMenu.checkDevice(info, Platform.byId("hc2-l"), KnxVersion.V1_19));
		// The same panel refuses a project for HC1.
		assertNotNull(DeviceMenu.checkDevice(info, Platform.HC1, KnxVersion.V1_5));
	}

	@Test
	public void panelOlderThanTheProjectIsRefused() throws Exception {
		DeviceInfo info = panel("codeName=hc1\nversion=1.18\n");
		// A 1.18 panel is older than the V1_19 the project needs.
		assertNotNull(DeviceMenu.checkDevice(info, Platform.HC1, KnxVersion.V1_19));
	}
}
