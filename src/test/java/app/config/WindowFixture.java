package app.config;

import app.gui.MainWindow;
import app.project.ConfigNode;
import app.project.ProjectModel;
import com.jalrerio.knxview.config.util.ImageEntry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the tests of app.config share: the main window behind the licence check with a new project
 * before each test, section lookup, the Swing thread, and dialogs answered as a user would.
 */
abstract class WindowFixture {

	// How long a dialog is waited for before the test fails.
	static final long WAIT = 60000;

	static ProjectController c;
	static ProjectModel model;

	interface Body {
		void run() throws Exception;
	}

	@BeforeClass
	public static void openWindow() throws Exception {
		onEdt(() -> {
			c = ProjectController.getInstance();
			c.mainWindow = new MainWindow(c);
			model = c.getProjectModel();
		});
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		onEdt(() -> c.mainWindow.dispose());
	}

	@Before
	public void newProject() throws Exception {
		onEdt(() -> c.refreshAll());
	}

	// Runs the body on the Swing thread, as the program's menus do, and throws what it throws.
	static void onEdt(Body body) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			body.run();
			return;
		}
		Throwable[] thrown = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				body.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		if (thrown[0] instanceof Error)
			throw (Error) thrown[0];
		if (thrown[0] != null)
			throw (Exception) thrown[0];
	}

	// The section at the path of section ids below the root.
	static ConfigNode sec(String... path) {
		ConfigNode node = model.getRoot();
		for (String id : path)
			node = node.getSectionMap().get(id);
		return node;
	}

	static void set(ConfigNode node, String id, Object value) {
		node.getParameter(id).setValue(value);
	}

	// Adds a child to every list section of the subtree, and into it.
	static void fill(ConfigNode node) {
		for (int i = node.getChildCount() - 1; i >= 0; i--) {
			ConfigNode child = node.getChildAt(i);
			if (child.isList() && !"sectionId.zone".equals(child.getTypeId()))
				fill(model.addNode(child));
			fill(child);
		}
	}

	// Selects the node in the project tree and waits until the editor has followed.
	static void select(ConfigNode node) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JTree) find(c.mainWindow, JTree.class, "projectTree")).setSelectionPath(
				new TreePath(model.getTreeModel().getPathToRoot(node))));
		settle();
	}

	// The editor rebuilds its rows after the events of a change.
	static void settle() throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	static ImageEntry image(int size) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
		return ImageEntry.load(new ByteArrayInputStream(png.toByteArray()));
	}

	// An address export file with the lines given.
	static File esf(String lines) throws Exception {
		File file = File.createTempFile("addresses", ".esf");
		file.deleteOnExit();
		Files.write(file.toPath(), ("Project\n" + lines).getBytes("ISO-8859-1"));
		return file;
	}

	/** Finds a component of the class, with the name or button text if one is given. */
	static Component find(Container in, Class type, String name) {
		for (Component k : in.getComponents()) {
			if (type.isInstance(k) && (name == null || name.equals(k.getName())
					|| (k instanceof AbstractButton && name.equals(((AbstractButton) k).getText()))))
				return k;
			if (k instanceof Container) {
				Component found = find((Container) k, type, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Waits for a dialog to show, with the button if one is given, and returns the newest such. */
	static JDialog dialog(String button) throws Exception {
		for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			JDialog last = null;
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (button == null || find(w, AbstractButton.class, button) != null))
					last = (JDialog) w;
			if (last != null)
				return last;
		}
		throw new AssertionError("no dialog " + button);
	}

	/** Waits until the dialog has gone and what it did is done. */
	static void gone(JDialog dialog) throws Exception {
		for (long end = System.currentTimeMillis() + WAIT; dialog.isShowing();)
			if (System.currentTimeMillis() < end)
				Thread.sleep(50);
			else
				throw new AssertionError("dialog stays");
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Presses the dialog's button with the text. */
	static void push(JDialog dialog, String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(dialog, AbstractButton.class, button)).doClick(0));
	}

	/** Presses the button of the dialog that shows it and waits until the dialog has gone. */
	static void press(String button) throws Exception {
		JDialog dialog = dialog(button);
		push(dialog, button);
		gone(dialog);
	}

	/**
	 * Runs the action here and presses the button of the dialog it shows; returns the dialog's
	 * message. A dialog that does not show in time is closed and fails the test.
	 */
	static String answer(String button, Body action) throws Exception {
		Object[] result = new Object[1];
		Thread t = new Thread(() -> {
			try {
				JDialog dialog = dialog(button);
				JOptionPane pane = (JOptionPane) find(dialog, JOptionPane.class, null);
				result[0] = pane == null ? null : String.valueOf(pane.getMessage());
				push(dialog, button);
			} catch (AssertionError e) {
				result[0] = e;
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						SwingUtilities.invokeLater(w::dispose);
			} catch (Exception e) {
				// the action ended without a dialog
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			action.run();
		} finally {
			t.interrupt();
		}
		if (result[0] instanceof AssertionError)
			throw (AssertionError) result[0];
		return (String) result[0];
	}
}
