package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.gui.MainWindow;
import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DatapointNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window's jobs, run through its menus behind the licence check as DESIGN §1 says.
 */
public class MainWindowTest {

	private static ProjectController controller;

	@BeforeClass
	public static void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			controller = ProjectController.getInstance();
			controller.mainWindow = new MainWindow(controller);
			controller.refreshAll();
			controller.showMainWindow();
		});
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		AppConfig.setProperty("features.sharedVars", null);
		SwingUtilities.invokeAndWait(() -> controller.mainWindow.dispose());
	}

	@Before
	public void newProject() throws Exception {
		click("new");
	}

	@Test
	public void newReplacesTheProject() throws Exception {
		ConfigNode scenes = section("sectionId.sceneDefs");
		select(scenes);
		click("addChild");
		click("new");
		assertSame(controller.getTreeManager().getTreeModel(), tree("projectTree").getModel());
		assertEquals(0, section("sectionId.sceneDefs").getChildCount());
		assertTrue(!controller.getMapManager().hasContent());
	}

	@Test
	public void addMoveRemoveKeepTheScenesInStep() throws Exception {
		ConfigNode scenes = section("sectionId.sceneDefs");
		select(scenes);
		click("addChild");
		select(scenes);
		click("addChild");
		ConfigNode first = (ConfigNode)scenes.getChildAt(0);
		ConfigNode second = (ConfigNode)scenes.getChildAt(1);
		click("moveUp");
		assertSame(second, scenes.getChildAt(0));
		assertSame(second, variable("scenes").get(1));
		click("remove");
		assertSame(first, scenes.getChildAt(0));
		assertEquals(1, scenes.getChildCount());
		assertEquals(2, variable("scenes").size());
	}

	@Test
	public void pasteGivesAPageTheCopiedSettings() throws Exception {
		select(section("sectionId.pages"));
		click("addChild");
		ConfigNode zone = (ConfigNode)section("sectionId.pages").getChildAt(0);
		select(zone);
		click("addChild");
		select(zone);
		click("addChild");
		ConfigNode first = (ConfigNode)zone.getChildAt(0);
		SwingUtilities.invokeAndWait(() -> first.getParameter("name").setValue("Kitchen"));
		select(first);
		click("copy");
		select((ConfigNode)zone.getChildAt(1));
		click("paste");
		assertEquals("Kitchen", ((ConfigNode)zone.getChildAt(1)).getValue("name"));
	}

	@Test
	public void resourceMonitorCountsTheScenes() throws Exception {
		select(section("sectionId.sceneDefs"));
		click("addChild");
		clickLater("resources");
		JDialog dialog = dialog();
		JTable table = (JTable)find(dialog, JTable.class, null);
		int row = 0;
		while (!"Scenes".equals(table.getValueAt(row, 0)))
			row++;
		assertEquals("1", String.valueOf(table.getValueAt(row, 1)));
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
	}

	@Test
	public void aFeatureTypedInAboutShowsTheSharedVariables() throws Exception {
		assertEquals(-1, root().getIndex(root().getSectionMap().get("sectionId.sharedVars")));
		clickLater("about");
		JDialog about = dialog();
		SwingUtilities.invokeLater(() -> about.getRootPane().getActionMap().get("featureDialog").actionPerformed(null));
		JDialog input = dialog();
		SwingUtilities.invokeAndWait(() -> ((JTextField)find(input, JTextField.class, null)).setText("features.sharedVars"));
		press(input, "OK");
		press(about, "Accept");
		click("new");
		assertTrue(root().getIndex(root().getSectionMap().get("sectionId.sharedVars")) >= 0);
	}

	@Test
	public void importMergesAndLinkReachesTheDatapoint() throws Exception {
		clickLater("importEsf");
		choose(esf("Main.Middle.1/2/3\tLamp\tEIS 1\tLow"));
		clickLater("importEsf");
		choose(esf("Main.Middle.1/2/4\tDimmer\tEIS 1\tLow"));
		press(dialog(), "Merge");
		assertEquals(2, controller.getMapManager().getLeafNodes().size());

		ConfigNode sceneObjs = section("sectionId.sceneObjs");
		select(sceneObjs);
		click("addChild");
		DatapointNode datapoint = (DatapointNode)((ConfigNode)sceneObjs.getChildAt(0)).getChildAt(0);
		select(datapoint);
		AddressNode address = controller.getMapManager().findNode((1 << 11) | (2 << 8) | 3);
		SwingUtilities.invokeAndWait(() -> tree("addressTree").setSelectionPath(
				new TreePath(controller.getMapManager().getTreeModel().getPathToRoot(address))));
		click("link");
		assertTrue(datapoint.hasChild(address));
	}

	/* Helpers */

	private static ConfigNode root() {
		return controller.getTreeManager().getRoot();
	}

	private static ConfigNode section(String typeId) {
		for (java.util.Enumeration e = root().preorderEnumeration(); e.hasMoreElements();) {
			ConfigNode node = (ConfigNode)e.nextElement();
			if (typeId.equals(node.getTypeId()))
				return node;
		}
		throw new AssertionError(typeId);
	}

	private static List variable(String name) {
		return (List)controller.getTreeManager().getVariable(name);
	}

	private static JTree tree(String name) {
		return (JTree)find(controller.mainWindow, JTree.class, name);
	}

	private static void select(ConfigNode node) throws Exception {
		SwingUtilities.invokeAndWait(() -> tree("projectTree").setSelectionPath(
				new TreePath(controller.getTreeManager().getTreeModel().getPathToRoot(node))));
	}

	private static AbstractButton menuItem(String name) {
		for (int i = 0; i < controller.mainWindow.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = controller.mainWindow.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++)
				if (menu.getItem(j) != null && name.equals(menu.getItem(j).getName()))
					return menu.getItem(j);
		}
		throw new AssertionError(name);
	}

	/** Clicks a menu item and waits for what it does. */
	private static void click(String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> menuItem(name).doClick(0));
	}

	/** Clicks a menu item that opens a modal dialog. */
	private static void clickLater(String name) {
		SwingUtilities.invokeLater(() -> menuItem(name).doClick(0));
	}

	/** Waits for a modal dialog to show and returns the newest one. */
	private static JDialog dialog() throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			JDialog last = null;
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					last = (JDialog)w;
			if (last != null)
				return last;
		}
		throw new AssertionError("no dialog");
	}

	/** Presses a dialog's button and waits until the dialog has gone. */
	private static void press(JDialog dialog, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((AbstractButton)find(dialog, AbstractButton.class, text)).doClick(0));
		while (dialog.isShowing())
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Answers the file chooser that shows next with the file. */
	private static void choose(File file) throws Exception {
		JDialog dialog = dialog();
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = (JFileChooser)find(dialog, JFileChooser.class, null);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		while (dialog.isShowing())
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Finds a component of the class, with the name or button text if one is given. */
	private static Component find(Container in, Class type, String name) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && (name == null || name.equals(c.getName())
					|| (c instanceof AbstractButton && name.equals(((AbstractButton)c).getText()))))
				return c;
			if (c instanceof Container) {
				Component found = find((Container)c, type, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static File esf(String line) throws Exception {
		File file = File.createTempFile("addresses", ".esf");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("Project\n" + line + "\n").getBytes("ISO-8859-1"));
		}
		return file;
	}

}
