/*
 * Serves /info from an HTTP server on a free loopback port and announces that port through JmDNS
 * as _http._tcp.local. The test then opens DeviceDialog without waiting for it. It polls the
 * dialog's list until an entry's label ends with the server URL, and selects that entry. It checks
 * that getUrl gives the URL and that fetchDeviceInfo reads platform hc2-l and version 1.20 from
 * it.
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.config.ProjectController;
import app.http.DeviceInfo;
import app.platform.Platform;
import app.ui.SortableEntry;

/**
 * A panel that announces itself on the loopback is offered in the dialog, and choosing it gives
 * the URL its info is read from.
 */
public class DeviceDialogTest {

	/**
	 * Depth-first; returns the first JList met, or null.
	 */
	private static JList findList(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JList)
				return (JList) child;
			JList list = child instanceof Container ? findList((Container) child) : null;
			if (list != null)
				return list;
		}
		return null;
	}

	@Test
	public void announcedPanelIsFoundAndItsInfoRead() throws Exception {
		// Set before the dialog is built, to the same address the JmDNS announcement below binds
		// to.
		System.setProperty("net.mdns.interface", "127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back on the line after start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/info", exchange -> {
			// codeName hc2 and part l are what the later assertion expects as platform hc2-l.
			byte[] info = "codeName=hc2\npart=l\nversion=1.20\n".getBytes();
			exchange.sendResponseHeaders(200, info.length);
			exchange.getResponseBody().write(info);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		JmDNS panel = JmDNS.create(InetAddress.getByName("127.0.0.1"), "panel");
		panel.registerService(ServiceInfo.create("_http._tcp.local.", "Test panel", port, ""));

		DeviceDialog[] dialog = new DeviceDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new DeviceDialog(null, "panel", "", "u", "p"));
		// Queued and not awaited, so the test thread goes on while the dialog is shown. It is
		// hidden at the end.
		SwingUtilities.invokeLater(() -> dialog[0].showModal());
		JList list = findList(dialog[0].getRootPane());
		String url = "http://127.0.0.1:" + port;
		int[] found = { -1 };
		// Polls at most 200 times, 100 ms apart, about 20 seconds. If no entry matches, found
		// stays -1 and the URL assertion fails.
		for (int i = 0; i < 200 && found[0] < 0; i++) {
			Thread.sleep(100);
			for (int j = 0; j < list.getModel().getSize(); j++) {
				// Entries are matched by the end of their label, which carries the URL.
				if (((SortableEntry) list.getModel().getElementAt(j)).label.endsWith(url))
					found[0] = j;
			}
		}
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(found[0]));
		assertEquals(url, dialog[0].getUrl());

		DeviceInfo info = ProjectController.fetchDeviceInfo(dialog[0].getUrl(), "u", "p");
		assertSame(Platform.byId("hc2-l"), info.getPlatform());
		assertEquals("1.20", info.getVersion());

		SwingUtilities.invokeAndWait(() -> dialog[0].setVisible(false));
		panel.close();
		server.stop(0);
	}
}
