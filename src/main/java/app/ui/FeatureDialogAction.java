package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Ctrl+Shift+F in the about dialog: asks for one feature line and applies it.
 */
final class FeatureDialogAction extends AbstractAction {

	private AboutDialog dialog;

	FeatureDialogAction(AboutDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.showFeatureDialog();
	}

}
