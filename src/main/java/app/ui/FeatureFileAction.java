package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * Bound to Ctrl+Shift+I in the about dialog: reads the feature lines of a chosen file.
 */
final class FeatureFileAction extends AbstractAction {

	private AboutDialog dialog;
	private JFrame owner;

	FeatureFileAction(AboutDialog dialog, JFrame owner) {
		this.dialog = dialog;
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.showFeatureFileDialog(owner);
	}

}
