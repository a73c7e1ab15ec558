/*
 * Checks that the main window's node editor writes edited values into the selected node and
 * rebuilds its rows when a value governs other parameters. The window is shown once for the class,
 * and the first NodeEditor found in its component tree is kept in a static field for all tests.
 * Rows are found by walking the editor's components in order: a parameter's label is directly
 * followed by its editing component, so row returns the component after the label with the
 * matching text.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gui.NodeEditor;
import app.geom.Polygon;
import app.i18n.Messages;
import app.project.ConfigNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node editor in the main window, behind the licence check: edits reach the model and the
 * rows follow it.
 */
public class NodeEditorTest extends WindowFixture {

	private static NodeEditor editor;

	@BeforeClass
	public static void showWindow() throws Exception {
		onEdt(() -> {
			c.showMainWindow();
			// get(0) takes the first NodeEditor in depth-first order and throws if the window
			// holds none.
			editor = (NodeEditor)all(c.mainWindow, NodeEditor.class).get(0);
		});
	}

	@Test
	public void checkBoxSetsTheValueAndShowsTheRowsItGoverns() throws Exception {
		ConfigNode email = sec("sectionId.email");
		select(email);
		// The username row is absent while smtpAuth is off.
		assertFalse(labels().contains(Messages.get("sectionId.email.smtpUsername")));
		// doClick runs the checkbox's listeners as a user's click would.
		SwingUtilities.invokeAndWait(() -> ((JCheckBox)row("sectionId.email.smtpAuth")).doClick());
		settle();
		assertEquals(Boolean.TRUE, email.getValue("smtpAuth"));
		// Turning auth on must both store true and add the two credential rows.
		assertTrue(labels().contains(Messages.get("sectionId.email.smtpUsername")));
		assertTrue(labels().contains(Messages.get("sectionId.email.smtpPassword")));
	}

	@Test
	public void polygonTextGoesIntoTheAreaTheMapViewDraws() throws Exception {
		ConfigNode[] nodes = new ConfigNode[2];
		SwingUtilities.invokeAndWait(() -> {
			// The area is built on the model as a child of a new map, not through the menus.
			nodes[0] = c.getProjectModel().addNode(sec("sectionId.maps"));
			nodes[1] = c.getProjectModel().addNode(nodes[0]);
		});
		select(nodes[1]);
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = (JTextField)row("sectionId.area.polygon");
			// Points are "x,y" pairs separated by semicolons, with spaces around the separators.
			field.setText("10,20 ; 30,40 ; 5,60");
			// postActionEvent fires the field's action listeners as pressing Enter would.
			field.postActionEvent();
		});
		settle();
		Polygon drawn = (Polygon)c.getViewManager().getAreaPolygons(nodes[0]).get(0);
		assertEquals(3, drawn.getPoints().size());
		// The second pair, "30,40", must be the point at index 1, and an equal polygon must be
		// stored on the node.
		assertEquals(new Point(30, 40), drawn.getPoints().get(1));
		assertEquals(drawn, nodes[1].getValue("polygon"));
	}

	private static List<String> labels() {
		List<String> texts = new ArrayList<>();
		for (Component c : all(editor, JLabel.class))
			texts.add(((JLabel)c).getText());
		return texts;
	}

	// The editor that follows a parameter's label in the form.
	private static Component row(String labelKey) {
		// Relies on all returning components depth-first in container order; the last component is
		// never checked as a label, since nothing follows it.
		List<Component> components = all(editor, Component.class);
		for (int i = 0; i < components.size() - 1; i++)
			if (components.get(i) instanceof JLabel && Messages.get(labelKey).equals(((JLabel)components.get(i)).getText()))
				return components.get(i + 1);
		throw new AssertionError(labelKey);
	}

	private static List<Component> all(Component root, Class type) {
		List<Component> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(root);
		// A JTextField's own children are not walked, so only the field itself enters the list.
		if (root instanceof Container && !(root instanceof JTextField))
			for (Component c : ((Container)root).getComponents())
				found.addAll(all(c, type));
		return found;
	}
}
