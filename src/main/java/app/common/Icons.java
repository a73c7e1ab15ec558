package app.common;

import javax.swing.ImageIcon;

/**
 * Images the dialogs show.
 */
public final class Icons {

	// The program's logo (a blank placeholder image).
	public static final ImageIcon logo = new ImageIcon(Icons.class.getResource("logo.png"));

	private Icons() {
	}
}
