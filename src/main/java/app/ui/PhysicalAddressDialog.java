/*
 * Single-field dialog that asks for a physical address, prefilled with a default; Enter accepts
 * and Escape cancels. It keeps the base validateInput, so any text is accepted. getAddress returns
 * that text unparsed for the caller to check.
 */
package app.ui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import app.i18n.Messages;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;

public final class PhysicalAddressDialog extends BaseDialog {

	private JTextField addressField;

	public PhysicalAddressDialog(JFrame owner, String defaultAddress) {
		super(owner, Messages.get("physicalAddress.title"));
		addressField = new JTextField(defaultAddress);
		JButton acceptButton = new JButton(Messages.get("dialog.accept"));
		acceptButton.addActionListener(acceptAction);
		JButton cancelButton = new JButton(Messages.get("dialog.cancel"));
		cancelButton.addActionListener(cancelAction);
		JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(acceptButton, cancelButton);
		FormLayout layout = new FormLayout(
				"right:max(pref;40dlu), 4dlu, fill:max(pref;80dlu):grow", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(Messages.get("physicalAddress.address"), addressField);
		// Layout
		JRootPane rootPane = getRootPane();
		// The form and buttons are laid out on the root pane itself, with a 20-pixel vertical gap
		// between them and a 10-pixel margin around both.
		rootPane.setLayout(new BorderLayout(0, 20));
		rootPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		rootPane.add(builder.getPanel(), BorderLayout.CENTER);
		rootPane.add(buttonPanel, BorderLayout.SOUTH);
		rootPane.setDefaultButton(acceptButton);
		bindEscapeKey();
	}

	public final String getAddress() {
		return addressField.getText();
	}

}
