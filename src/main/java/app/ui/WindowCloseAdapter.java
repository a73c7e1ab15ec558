/*
 * Passes a window-close request to the ErrorDialog's close method.
 */
package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseAdapter extends WindowAdapter {

	private ErrorDialog window;

	WindowCloseAdapter(ErrorDialog window) {
		this.window = window;
	}

	public final void windowClosing(WindowEvent e) {
		window.close();
	}

}
