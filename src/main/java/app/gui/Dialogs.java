package app.gui;

import app.i18n.Messages;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Message, confirmation and file dialogs. A null owner stands for the default owner that
 * MainWindow keeps.
 */
public final class Dialogs {

	public static final int OPEN = 0;
	public static final int SAVE = 1;

	/**
	 * One chooser per file kind, so each kind reopens in the folder last used for it.
	 */
	private static Map choosers = new HashMap();

	private Dialogs() {
	}

	public static void showError(Component owner, String message) {
		JOptionPane.showMessageDialog(owner(owner), message, Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarning(Component owner, String message) {
		JOptionPane.showMessageDialog(owner(owner), message, Messages.get("dialog.warning"), JOptionPane.WARNING_MESSAGE);
	}

	public static void showInfo(Component owner, String message) {
		JOptionPane.showMessageDialog(owner(owner), message, Messages.get("dialog.info"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns true only when the user answers yes.
	 */
	public static boolean confirm(Component owner, String message) {
		return JOptionPane.showConfirmDialog(owner(owner), message, Messages.get("dialog.confirm"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Asks for a file of the given kind ("project", "esf", "features"). On saving, the
	 * kind's extension is appended when the name has none. Returns null when cancelled.
	 */
	public static File chooseFile(Component owner, int mode, String kind) {
		JFileChooser chooser = (JFileChooser)choosers.get(kind);
		if (chooser == null) {
			chooser = new JFileChooser(new File("."));
			String[] extensions = extensions(kind);
			if (extensions != null) {
				chooser.setFileFilter(new FileNameExtensionFilter(Messages.get("file.kind." + kind), extensions));
			}
			choosers.put(kind, chooser);
		}
		int result = (mode == SAVE) ? chooser.showSaveDialog(owner(owner)) : chooser.showOpenDialog(owner(owner));
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		String[] extensions = extensions(kind);
		if (mode == SAVE && extensions != null && file.getName().indexOf('.') == -1) {
			file = new File(file.getParentFile(), file.getName() + "." + extensions[0]);
		}
		return file;
	}

	/**
	 * The extensions of a file kind, the first one used for saving; null takes any file.
	 */
	private static String[] extensions(String kind) {
		if ("project".equals(kind)) {
			return new String[] { "cfg" };
		} else if ("esf".equals(kind)) {
			return new String[] { "esf" };
		}
		return null;
	}

	private static Component owner(Component owner) {
		return (owner != null) ? owner : MainWindow.getDefaultOwner();
	}

}
