/*
 * Drives the main window through its menu items on the Swing event thread and checks what each
 * action leaves in the project model, the trees and the dialogs. The window is shown once for the
 * class, and before each test the "new" item replaces the project, so tests never see one
 * another's nodes. Items that open a modal dialog are clicked with invokeLater so the test thread
 * stays free to find and answer that dialog. All other items are clicked with invokeAndWait, so
 * their effects are in place before the asserts run.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DatapointNode;

import java.io.File;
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
 * The main window's jobs, run through its menus behind the licence check.
 */
public class MainWindowTest extends WindowFixture {

	@BeforeClass
	public static void showWindow() throws Exception {
		// Shown once for the whole class; newProject resets the content before each test instead
		// of reopening the window.
		onEdt(() -> c.showMainWindow());
	}

	@AfterClass
	public static void dropFeature() {
		// aFeatureTypedInAboutShowsTheSharedVariables turns this feature on, and clearing it keeps
		// the feature from outlasting this class.
		AppConfig.setProperty("features.sharedVars", null);
	}

	@Before
	@Override
	public void newProject() throws Exception {
		// Overrides the inherited newProject so that each fresh project comes from the same menu
		// item a user clicks.
		click("new");
	}

	@Test
	public void newReplacesTheProject() throws Exception {
		ConfigNode scenes = sec("sectionId.scenes", "sectionId.sceneDefs");
		select(scenes);
		click("addChild");
		// The section is looked up again after this call, because the node that received the scene
		// belongs to the replaced project.
		click("new");
		// The tree must show the new project's model, not the one that held the added scene.
		assertSame(c.getProjectModel().getTreeModel(), tree("projectTree").getModel());
		assertEquals(0, sec("sectionId.scenes", "sectionId.sceneDefs").getChildCount());
		assertTrue(!c.getAddressTree().hasContent());
	}

	@Test
	public void addMoveRemoveKeepTheScenesInStep() throws Exception {
		ConfigNode scenes = sec("sectionId.scenes", "sectionId.sceneDefs");
		select(scenes);
		click("addChild");
		// Reselected so that the second scene is also added under the section.
		select(scenes);
		click("addChild");
		ConfigNode first = (ConfigNode)scenes.getChildAt(0);
		ConfigNode second = (ConfigNode)scenes.getChildAt(1);
		// moveUp acts on the node left selected by the last addChild, which the assert below shows
		// is the second scene.
		click("moveUp");
		assertSame(second, scenes.getChildAt(0));
		// The "scenes" list holds one entry ahead of the defined scenes, so the moved scene sits
		// at index 1: three entries now, two after the remove.
		assertSame(second, variable("scenes").get(1));
		// remove deletes the still-selected second scene, leaving the first scene at index 0.
		click("remove");
		assertSame(first, scenes.getChildAt(0));
		assertEquals(1, scenes.getChildCount());
		assertEquals(2, variable("scenes").size());
	}

	@Test
	public void pasteGivesAPageTheCopiedSettings() throws Exception {
		select(sec("sectionId.pages"));
		click("addChild");
		// The pages section's new child is a zone, and the two addChild calls on it create its
		// pages.
		ConfigNode zone = (ConfigNode)sec("sectionId.pages").getChildAt(0);
		select(zone);
		click("addChild");
		select(zone);
		click("addChild");
		ConfigNode first = (ConfigNode)zone.getChildAt(0);
		// Named on the model directly, so that copy picks up a value the second page lacks.
		onEdt(() -> set(first, "name", "Kitchen"));
		select(first);
		click("copy");
		// Paste acts on the selected second page and overwrites its settings with the copied ones.
		select((ConfigNode)zone.getChildAt(1));
		click("paste");
		assertEquals("Kitchen", ((ConfigNode)zone.getChildAt(1)).getValue("name"));
	}

	@Test
	public void resourceMonitorCountsTheScenes() throws Exception {
		select(sec("sectionId.scenes", "sectionId.sceneDefs"));
		click("addChild");
		// The resource monitor is modal, so the click must not block this thread.
		clickLater("resources");
		JDialog dialog = dialog(null);
		JTable table = (JTable)find(dialog, JTable.class, null);
		// Row order is not assumed: column 0 is scanned for "Scenes", and a missing label runs
		// past the last row and throws.
		int row = 0;
		while (!"Scenes".equals(table.getValueAt(row, 0)))
			row++;
		// String.valueOf accepts the count whether the cell holds text or a number.
		assertEquals("1", String.valueOf(table.getValueAt(row, 1)));
		// Hiding the modal dialog lets the menu action that showed it return.
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
	}

	@Test
	public void aFeatureTypedInAboutShowsTheSharedVariables() throws Exception {
		// -1 because the root has no shared-variables section before the feature is on.
		assertEquals(-1, sec().getIndex(sec("sectionId.sharedVars")));
		clickLater("about");
		JDialog about = dialog("Accept");
		// The feature dialog has no menu item; it is reached through the about dialog's action
		// map, with invokeLater because it opens another modal dialog.
		SwingUtilities.invokeLater(() -> about.getRootPane().getActionMap().get("featureDialog").actionPerformed(null));
		JDialog input = dialog("OK");
		SwingUtilities.invokeAndWait(() -> ((JTextField)find(input, JTextField.class, null)).setText("features.sharedVars"));
		press("OK");
		press("Accept");
		// The section only appears in a project created after the feature is on, hence the extra
		// "new".
		click("new");
		assertTrue(sec().getIndex(sec("sectionId.sharedVars")) >= 0);
	}

	@Test
	public void importMergesAndLinkReachesTheDatapoint() throws Exception {
		// The first import only answers the file chooser; the second import also asks how to
		// combine with the existing addresses, and the answer is Merge.
		clickLater("importEsf");
		choose(esf("Main.Middle.1/2/3\tLamp\tEIS 1\tLow\n"));
		clickLater("importEsf");
		choose(esf("Main.Middle.1/2/4\tDimmer\tEIS 1\tLow\n"));
		press("Merge");
		// Merging keeps the first file's address, so both leaves are present.
		assertEquals(2, c.getAddressTree().getLeafNodes().size());

		ConfigNode sceneObjs = sec("sectionId.scenes", "sectionId.sceneObjs");
		select(sceneObjs);
		click("addChild");
		// The new scene object's first child is a datapoint, which serves as the link target.
		DatapointNode datapoint = (DatapointNode)((ConfigNode)sceneObjs.getChildAt(0)).getChildAt(0);
		select(datapoint);
		// Group address 1/2/3 packed as main << 11 | middle << 8 | sub: 2048 + 512 + 3 = 2563.
		AddressNode address = c.getAddressTree().findNode((1 << 11) | (2 << 8) | 3);
		// link works from the two selections: the datapoint in the project tree and the address
		// here.
		SwingUtilities.invokeAndWait(() -> tree("addressTree").setSelectionPath(
				new TreePath(c.getAddressTree().getTreeModel().getPathToRoot(address))));
		click("link");
		assertTrue(datapoint.hasChild(address));
	}

	/* Helpers */

	private static List variable(String name) {
		// Raw List because getVariable's result is untyped; callers index it and take its size.
		return (List)c.getProjectModel().getVariable(name);
	}

	private static JTree tree(String name) {
		return (JTree)find(c.mainWindow, JTree.class, name);
	}

	/**
	 * Searches each menu on the main window's menu bar by component name, skipping separators
	 * (getItem returns null for them); an unknown name fails with that name.
	 */
	private static AbstractButton menuItem(String name) {
		for (int i = 0; i < c.mainWindow.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = c.mainWindow.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++)
				if (menu.getItem(j) != null && name.equals(menu.getItem(j).getName()))
					return menu.getItem(j);
		}
		throw new AssertionError(name);
	}

	/** Clicks a menu item and waits for what it does. */
	private static void click(String name) throws Exception {
		// invokeAndWait returns only after the item's action has finished, and doClick(0) skips
		// the pressed-look delay.
		SwingUtilities.invokeAndWait(() -> menuItem(name).doClick(0));
	}

	/** Clicks a menu item that opens a modal dialog. */
	private static void clickLater(String name) {
		// invokeAndWait here would block until the modal dialog closed, which only this thread can
		// make happen.
		SwingUtilities.invokeLater(() -> menuItem(name).doClick(0));
	}

	/** Answers the file chooser that shows next with the file. */
	private static void choose(File file) throws Exception {
		JDialog dialog = dialog(null);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = (JFileChooser)find(dialog, JFileChooser.class, null);
			chooser.setSelectedFile(file);
			// approveSelection closes the chooser as its approve button would, so the import goes
			// on with the file set above.
			chooser.approveSelection();
		});
		gone(dialog);
	}

}
