package app.gui;

import javax.swing.JFrame;

/**
 * A frame that is never shown; it owns the dialogs that appear before the main window exists.
 */
public final class DefaultDialogOwner extends JFrame {

	public DefaultDialogOwner() {
		super();
		// Dialogs placed relative to it open in the middle of the screen.
		setLocationRelativeTo(null);
	}

}
