/*
 * Base for the app's modal dialogs. Subclasses wire acceptAction and cancelAction to their buttons
 * and may override validateInput and onAccept. Callers run showModal and then check isCancelled.
 */
package app.ui;

import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class BaseDialog extends JDialog {
	
	private boolean cancelled;
	protected Action acceptAction;
	protected Action cancelAction;
	
	public BaseDialog(Frame owner, String title) {
		super(owner, title, true);
		// Starts out cancelled, so closing the window from its title bar, which by default only
		// hides a JDialog, reads as a cancel.
		cancelled = true;
		acceptAction = new OkAction(this);
		cancelAction = new CancelAction(this);
	}
	
	protected final void bindEscapeKey() {
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
			put(escapeKeyStroke, "cancel");
		getRootPane().getActionMap().put("cancel", cancelAction);
	}

	protected void cancel() {
		cancelled = true;
		setVisible(false);
	}
	
	protected final void confirm() {
		cancelled = false;
		setVisible(false);
	}
	
	public final boolean isCancelled() {
		return cancelled;
	}
	
	protected boolean validateInput() {
		return true;
	}
	
	protected void onAccept() {
		// Optional override in dialog subclasses
	}
	
	public void showModal() {
		pack();
		setLocationRelativeTo(getOwner());
		// Blocks here because the dialog is modal; dispose runs only after confirm or cancel has
		// hidden it.
		setVisible(true);
		dispose();
	}
	
}
