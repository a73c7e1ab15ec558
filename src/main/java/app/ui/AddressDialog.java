/*
 * Edits or creates one address in a group. The constructor works out the group, level, starting
 * name and value, and suggests the first free value when there is none. validateInput rejects
 * values that are out of range, reserved zeros and duplicates before OkAction lets the dialog
 * confirm. Callers read getAddressName and getValue after the dialog closes.
 */
package app.ui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import app.gui.Dialogs;
import app.project.AddressLevel;
import app.project.AddressNode;
import app.i18n.Messages;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits an address's name and value, or creates a new one under a group when createNew is true.
 */
public final class AddressDialog extends BaseDialog {

	private JTextField nameField;
	private JTextField valueField;
	/**
	 * Holds the value the address had when the dialog opened, or -1 for a new one. Validated
	 * values are never negative, so a new address is always checked for duplicates.
	 */
	private int originalValue;
	private AddressLevel level;
	private AddressNode group;
	private AddressNode address;
	
	public AddressDialog(JFrame owner, AddressNode node, boolean createNew) {
		super(owner, Messages.get("addressDialog.title"));
		int value = -1;
		String name;
		if(createNew) {
			address = null;
			group = node;
			// For a new address, the node passed in is the group, and the level used is the parent
			// level of that group's level.
			level = group.getLevel().getParentLevel();
			name = Messages.get("group." + level.getLabel());
		} else {
			address = node;
			group = address.getParent();
			level = node.getLevel();
			name = address.getName();
			value = address.getValue();
		}
		originalValue = value;
		if(value == -1)
			value = findFreeValue();
		nameField = new JTextField(name);
		valueField = new JTextField(Integer.toString(value));
		JButton acceptButton = new JButton(Messages.get("dialog.accept"));
		acceptButton.addActionListener(acceptAction);
		JButton cancelButton = new JButton(Messages.get("dialog.cancel"));
		cancelButton.addActionListener(cancelAction);
		JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(acceptButton, cancelButton);
		FormLayout layout = new FormLayout(
				"right:max(pref;40dlu), 4dlu, fill:max(pref;80dlu):grow", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(Messages.get("addressDialog.name"), nameField);
		builder.append(Messages.get("addressDialog.value"), valueField);
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		BorderLayout bl = new BorderLayout();
		bl.setVgap(20);
		mainPanel.setLayout(bl);
		mainPanel.add(builder.getPanel(), BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		add(mainPanel);
		getRootPane().setDefaultButton(acceptButton);
		bindEscapeKey();
	}

	public final String getAddressName() {
		return nameField.getText();
	}
	
	/**
	 * Returns -1 for text that is not an integer. After a confirmed dialog the text has passed
	 * validateInput, so the value lies in 0..mask.
	 */
	public final int getValue() {
		try {
			return Integer.parseInt(valueField.getText());
		} catch(NumberFormatException nfe) {}
		return -1;
	}
	
	private int findFreeValue() {
		// Starts at 1 when 0 is reserved, matching the reserved check in validateInput. For mask 7
		// with 0, 1 and 2 taken, it returns 3. If every value is taken it returns mask, which
		// validateInput then rejects as a duplicate for a new address.
		int i = (level.isExternal() && group.getAddress() == 0) ? 1 : 0;
		int mask = level.getMask();
		for(; i <= mask; i++) {
			if(!group.hasAddress(i))
				return i;
		}
		return mask;
	}
	
	@Override
	protected final boolean validateInput() {
		try {
			int num = Integer.parseInt(valueField.getText());
			int mask = level.getMask();
			if(num < 0 || num > mask) {
				Dialogs.showWarning(this, Messages.get("addressDialog.outOfRange") + ": 0-" + mask);
				return false;
			}
			// Zero is refused in a group whose address is 0 when the level is external or the
			// edited address is reserved. The warning key ends with the level's getLevels() value.
			if(num == 0 && group.getAddress() == 0 &&
					(level.isExternal() || (address != null && address.isReserved()))) {
				Dialogs.showWarning(this, Messages.get("addressDialog.reserved." +
						level.getLevels()));
				return false;
			}
			if(originalValue != num && group.hasAddress(num)) {
				Dialogs.showWarning(this, Messages.get("addressDialog.duplicated") + ": " + num);
				return false;
			}
		} catch(NumberFormatException nfe) {
			Dialogs.showWarning(this, Messages.get("addressDialog.notInteger"));
			return false;
		}
		return true;
	}
	
}
