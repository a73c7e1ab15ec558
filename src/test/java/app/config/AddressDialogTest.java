package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.i18n.Messages;
import app.project.AddressLevel;
import app.project.AddressNode;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The address dialog that Addresses > Add opens refuses a reserved, an out-of-range and a
 * used value with its own message, and adds a free one.
 */
public class AddressDialogTest extends WindowFixture {

	@Test
	public void addDialogRefusesReservedOutOfRangeAndUsedValues() throws Exception {
		AddressNode[] lamp = new AddressNode[1];
		onEdt(() -> {
			lamp[0] = c.getAddressTree().findNode(5);
			((JTree)find(c.mainWindow, JTree.class, "addressTree")).setSelectionPath(
					new TreePath(c.getAddressTree().getTreeModel().getPathToRoot(lamp[0])));
		});
		AddressLevel level = lamp[0].getLevel();
		JMenu addresses = (JMenu)find(c.mainWindow.getJMenuBar(), JMenu.class, "addresses");
		SwingUtilities.invokeLater(() -> ((AbstractButton)find(addresses.getPopupMenu(), AbstractButton.class, "addAddress")).doClick(0));
		JDialog dialog = dialog(Messages.get("dialog.accept"));
		assertEquals(Messages.get("addressDialog.reserved." + level.getLevels()), accept(dialog, "0"));
		assertEquals(Messages.get("addressDialog.outOfRange") + ": 0-" + level.getMask(), accept(dialog, "" + (level.getMask() + 1)));
		assertEquals(Messages.get("addressDialog.duplicated") + ": 5", accept(dialog, "5"));
		assertEquals(null, accept(dialog, "7"));
		gone(dialog);
		assertEquals(2, lamp[0].getParent().getChildCount());
		assertTrue(lamp[0].getParent().hasAddress(7));
	}

	// Types the value and presses Accept; returns the warning it meets, or null.
	private static String accept(JDialog dialog, String value) throws Exception {
		// The form holds the name's label and field, then the value's.
		Container form = find(dialog, JTextField.class, null).getParent();
		SwingUtilities.invokeAndWait(() -> ((JTextField)form.getComponent(3)).setText(value));
		return answer("OK", () -> push(dialog, Messages.get("dialog.accept")));
	}
}
