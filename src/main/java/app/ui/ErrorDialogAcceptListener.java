/*
 * Forwards a button click to the owning ErrorDialog's handleAction.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ErrorDialogAcceptListener implements ActionListener {

	private ErrorDialog window;
	
	ErrorDialogAcceptListener(ErrorDialog window) {
		this.window = window;
	}
	
	public final void actionPerformed(ActionEvent ev) {
		window.handleAction();
	}

}
