/*
 * Action that cancels its BaseDialog; it serves both the cancel buttons and the Escape binding.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CancelAction extends AbstractAction {
	
	private BaseDialog dialog;

	CancelAction(BaseDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent ev) {
		dialog.cancel();
	}
	
}
