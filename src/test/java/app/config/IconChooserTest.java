package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.gui.NodeEditor;
import app.i18n.Messages;
import app.project.ConfigNode;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * An icon parameter's editor opens the platform's icon set and the icon picked becomes the
 * parameter's value.
 */
public class IconChooserTest extends WindowFixture {

	@Test
	public void iconPickedInTheChooserBecomesThePagesIcon() throws Exception {
		ConfigNode[] page = new ConfigNode[1];
		onEdt(() -> page[0] = model.addNode(model.addNode(sec("sectionId.pages"))));
		select(page[0]);
		assertTrue(choose().isEnabled());
		SwingUtilities.invokeLater(() -> choose().doClick(0));
		JDialog chooser = dialog(null);
		assertEquals(Messages.get("chooser.dialog.title"), chooser.getTitle());
		// The third of the section icons, in the icon set's order.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton)((Container)chooser.getContentPane().getComponent(0)).getComponent(2)).doClick(0));
		gone(chooser);
		settle();
		assertEquals("secAppliance", page[0].getValue("icon"));
		JLabel shown = (JLabel)choose().getParent().getComponent(0);
		assertEquals("secAppliance", shown.getText());
		assertNotNull(shown.getIcon());
	}

	// The icon row's button in the editor.
	private static AbstractButton choose() {
		return (AbstractButton)find((Container)find(c.mainWindow, NodeEditor.class, null), AbstractButton.class, Messages.get("editor.choose"));
	}
}
