/*
 * Asks for an activation key and shows the system identifier read-only. Above them is an HTML
 * header whose links go to a LicenseLinkListener that also receives the system identifier. The
 * caller reads getActivationKey after the dialog is confirmed.
 */
package app.ui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import app.export.Strings;
import app.html.HtmlPanes;
import app.i18n.Messages;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;

public final class LicenseDialog extends BaseDialog {

	private JTextField systemIdField;
	private JTextField activationKeyField;
	
	private JButton acceptButton;
	private JButton cancelButton;
	
	public LicenseDialog(JFrame owner, String systemId) {
		super(owner, Messages.get("license.title"));
		systemIdField = new JTextField(systemId);
		systemIdField.setEditable(false);
		activationKeyField = new JTextField();
		CellConstraints cc = new CellConstraints();
		// Uses a single column. Odd rows 1 to 9 hold the header, the labels and the fields, and
		// the even rows are fixed gaps between them.
		FormLayout layout = new FormLayout(
				"fill:pref:grow",
				"pref, 10dlu, pref, 1dlu, pref, 6dlu, pref, 1dlu, pref, 3dlu");
		JEditorPane header = HtmlPanes.create(Messages.get("license.text"));
		header.addHyperlinkListener(new LicenseLinkListener(this, systemId));
		JPanel form = new JPanel(layout);
		form.add(header, cc.xy(1, 1));
		form.add(new JLabel(Messages.get("license.systemId")), cc.xy(1, 3));
		form.add(systemIdField, cc.xy(1, 5));
		form.add(new JLabel(Messages.get("license.activationKey")), cc.xy(1, 7));
		form.add(activationKeyField, cc.xy(1, 9));
		acceptButton = new JButton(Messages.get("dialog.accept"));
		acceptButton.addActionListener(acceptAction);
		cancelButton = new JButton(Messages.get("dialog.cancel"));
		cancelButton.addActionListener(cancelAction);
		JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(acceptButton, cancelButton);
		// Layout
		JRootPane rootPane = getRootPane();
		// The form and buttons are placed directly on the root pane, under its replaced layout,
		// instead of in the content pane.
		rootPane.setLayout(new BorderLayout(0, 20));
		rootPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		rootPane.add(form, BorderLayout.CENTER);
		rootPane.add(buttonPanel, BorderLayout.SOUTH);
		validate();
		getRootPane().setDefaultButton(acceptButton);
		bindEscapeKey();
		setResizable(false);
	}
	
	public final String getActivationKey() {
		// The typed key is passed through Strings.stripPrefix with "- " and then trimmed before
		// the caller sees it.
		return Strings.stripPrefix(activationKeyField.getText(), "- ").trim();
	}
	
}
