/*
 * Accept action that runs the dialog's validateInput. Only if that passes does it call onAccept
 * and then confirm, so a failed check leaves the dialog open.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class OkAction extends AbstractAction {

	private BaseDialog dialog;

	OkAction(BaseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if(dialog.validateInput()) {
			dialog.onAccept();
			dialog.confirm();
		}
	}

}
