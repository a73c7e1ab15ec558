package app.config;

import javax.swing.SwingUtilities;

/**
 * Starts the program: the licence check, then the main window with a new project.
 */
public final class Main {

	private Main() {
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ProjectController c = ProjectController.getInstance();
				c.start();
				c.showMainWindow();
			}
		});
	}
}
