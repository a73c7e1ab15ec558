package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The address levels and the help area chosen in the menus are kept in vendor-config.cfg and
 * a new project reads them; -Dgeometry places the main window.
 */
public class SettingsFileTest extends WindowFixture {

	@Test
	public void menuSettingsAreKeptInTheFileAndGeometryPlacesTheWindow() throws Exception {
		int levels = c.getAddressTree().getLevels();
		boolean help = AppConfig.getBoolean("ui.help.show");
		Properties before = stored();
		try {
			click("addresses", levels == 2 ? "levels3" : "levels2");
			click("view", "help");
			assertEquals(String.valueOf(5 - levels), stored().getProperty("address.levels"));
			assertEquals(String.valueOf(!help), stored().getProperty("ui.help.show"));
			onEdt(() -> c.refreshAll());
			assertEquals(5 - levels, c.getAddressTree().getLevels());
		} finally {
			click("addresses", "levels" + levels);
			click("view", "help");
			AppConfig.setProperty("address.levels", before.getProperty("address.levels"));
			AppConfig.setProperty("ui.help.show", before.getProperty("ui.help.show"));
		}
		assertEquals(help, AppConfig.getBoolean("ui.help.show"));

		// The property is read once, at the start of the program that is given it.
		Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dgeometry=640x480+30+40",
				"-cp", System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).start();
		String out = new Scanner(start.getInputStream()).useDelimiter("\\A").next();
		assertTrue(out, out.contains(new Rectangle(30, 40, 640, 480).toString()));
	}

	// The window as the start builds it behind the licence check, and where it stands.
	public static void main(String[] args) throws Exception {
		openWindow();
		System.out.println(c.mainWindow.getBounds());
		System.exit(0);
	}

	private static Properties stored() throws Exception {
		Properties file = new Properties();
		if (new File("vendor-config.cfg").exists())
			try (InputStream in = new FileInputStream("vendor-config.cfg")) {
				file.load(in);
			}
		return file;
	}

	private static void click(String menu, String item) throws Exception {
		JMenu m = (JMenu)find(c.mainWindow.getJMenuBar(), JMenu.class, menu);
		SwingUtilities.invokeAndWait(() -> ((AbstractButton)find(m.getPopupMenu(), AbstractButton.class, item)).doClick(0));
	}
}
