/*
 * Builds the Device menu, where each of its five items runs one exchange with a panel over HTTP.
 * Every action first calls chooseDevice, which shows DeviceDialog filled with the URL, user and
 * password accepted last and stores the new answers in this menu's fields. A cancel there stops
 * the action. The network calls then run in a BackgroundTask's work(), and its finish() reports
 * the result through Dialogs or MainWindow.showStatus. Fields of the anonymous tasks carry results
 * from work to finish.
 */
package app.gui;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import app.config.ProjectController;
import app.http.DeviceInfo;
import app.http.HttpErrorException;
import app.i18n.Messages;
import app.platform.Platform;
import app.project.KnxVersion;
import app.project.ProjectModel;
import app.task.BackgroundTask;
import app.ui.PhysicalAddressDialog;

/**
 * The Device menu: talks to the panel. Each item first asks which panel (DeviceDialog, which
 * keeps the last answer), then runs the calls in a BackgroundTask; outcomes go to
 * MainWindow.showStatus.
 */
public class DeviceMenu extends JMenu {

	private MainWindow window;
	private ProjectController controller;
	/**
	 * These are the values the first DeviceDialog shows; each accepted dialog replaces all three,
	 * so later dialogs start from the panel used last.
	 */
	private String url = "http://";
	private String username = "";
	private String password = "";

	public DeviceMenu(MainWindow window, ProjectController controller) {
		super(Messages.get("menu.device"));
		setName("device");
		this.window = window;
		this.controller = controller;
		addItem("device.uploadProject", this::uploadProject);
		addItem("device.uploadFile", this::uploadFile);
		addItem("device.info", this::showDeviceInfo);
		addItem("device.physicalAddress", this::editPhysicalAddress);
		addItem("device.installLogin", this::writeInstallLogin);
	}

	/**
	 * The key is both the text key and the component name of the item.
	 */
	private void addItem(String key, Runnable action) {
		JMenuItem item = new JMenuItem(Messages.get(key));
		item.setName(key);
		item.addActionListener(e -> action.run());
		add(item);
	}

	/**
	 * Returns false when the user cancels.
	 */
	private boolean chooseDevice(String key) {
		DeviceDialog dialog = new DeviceDialog(window, Messages.get(key), url, username, password);
		dialog.showModal();
		if (dialog.isCancelled())
			return false;
		// Stored only after an accepted dialog, so a cancel keeps the previous values.
		url = dialog.getUrl();
		username = dialog.getUsername();
		password = dialog.getPassword();
		return true;
	}

	/**
	 * Checks the panel's info first: its platform must be the project's, and the version the
	 * project needs must be one it takes. Only then is the project sent.
	 */
	private void uploadProject() {
		if (!chooseDevice("device.uploadProject"))
			return;
		// The platform and required version are read before the task starts; work() uses these
		// final locals.
		ProjectModel project = controller.getProjectModel();
		final Platform platform = project.getPlatform();
		final KnxVersion required = project.getRequiredVersion();
		new BackgroundTask(window, Messages.get("device.uploadProject"), Messages.get("device.upload.message")) {
			// When the info request fails, operation switches to deviceInfo, so the status text
			// names that step. A set refusal replaces the status with an error dialog.
			String operation = "upload";
			String refusal;
			int code = -1;

			@Override
			protected void work() {
				DeviceInfo info;
				try {
					// The exception's HTTP status becomes the reported code.
					info = ProjectController.fetchDeviceInfo(url, username, password);
				} catch (HttpErrorException ex) {
					operation = "deviceInfo";
					code = ex.getStatusCode();
					return;
				}
				refusal = checkDevice(info, platform, required);
				// The upload happens only when checkDevice finds nothing against it; the task
				// itself is passed to the upload call.
				if (refusal == null)
					code = ProjectController.uploadProject(url, username, password, this);
			}

			@Override
			protected void finish() {
				if (refusal != null)
					Dialogs.showError(window, refusal);
				else
					window.showStatus(operation, code);
			}
		}.start();
	}

	/**
	 * Returns why a project for platform that needs the version required cannot go to the
	 * panel, or null when it can.
	 */
	static String checkDevice(DeviceInfo info, Platform platform, KnxVersion required) {
		// Platforms are compared by identity.
		if (info.getPlatform() != platform)
			return Messages.format("device.upload.wrongPlatform", info.getPlatformName(), platform);
		// Whether the panel's version is accepted is up to isSameMajorUpTo on the required
		// version.
		if (!required.isSameMajorUpTo(info.getVersion()))
			return Messages.format("device.upload.oldVersion", info.getVersion(), required.getVersionString());
		return null;
	}

	private void uploadFile() {
		final File file = Dialogs.chooseFile(window, Dialogs.OPEN, "project");
		// The file is chosen before the panel, so cancelling the file chooser never shows
		// DeviceDialog.
		if (file == null || !chooseDevice("device.uploadFile"))
			return;
		new BackgroundTask(window, Messages.get("device.uploadFile"), Messages.get("device.upload.message")) {
			int code;

			@Override
			protected void work() {
				code = ProjectController.uploadProjectFile(url, username, password, file, this);
			}

			@Override
			protected void finish() {
				window.showStatus("uploadFile", code);
			}
		}.start();
	}

	private void showDeviceInfo() {
		if (!chooseDevice("device.info"))
			return;
		new BackgroundTask(window, Messages.get("device.info"), Messages.get("device.task.message")) {
			DeviceInfo info;
			// work sets info on success and code on an HTTP error, and finish shows whichever
			// applies.
			int code;

			@Override
			protected void work() {
				try {
					info = ProjectController.fetchDeviceInfo(url, username, password);
				} catch (HttpErrorException ex) {
					code = ex.getStatusCode();
				}
			}

			@Override
			protected void finish() {
				if (info != null)
					Dialogs.showInfo(window, Messages.format("device.info.text", info.getPlatformName(), info.getVersion()));
				else
					window.showStatus("deviceInfo", code);
			}
		}.start();
	}

	/**
	 * Reads the address, lets the user edit it, and writes it back unless cancelled. The
	 * controller shows a failed read or the outcome of the write.
	 */
	private void editPhysicalAddress() {
		if (!chooseDevice("device.physicalAddress"))
			return;
		new BackgroundTask(window, Messages.get("device.physicalAddress"), Messages.get("device.task.message")) {
			String address;

			@Override
			protected void work() {
				// A null address makes finish return without showing a dialog.
				address = controller.readPhysicalAddress(url, username, password);
			}

			@Override
			protected void finish() {
				if (address == null)
					return;
				// The dialog is final so the nested task can read its address. The write runs in a
				// second task, started only after the edit is accepted.
				final PhysicalAddressDialog dialog = new PhysicalAddressDialog(window, address);
				dialog.showModal();
				if (dialog.isCancelled())
					return;
				new BackgroundTask(window, Messages.get("device.physicalAddress"), Messages.get("device.task.message")) {
					@Override
					protected void work() {
						controller.writePhysicalAddress(url, username, password, dialog.getAddress());
					}

					@Override
					protected void finish() {
					}
				}.start();
			}
		}.start();
	}

	private void writeInstallLogin() {
		if (!chooseDevice("device.installLogin"))
			return;
		// The install login asked for here is separate from the user and password used to reach
		// the panel.
		final JTextField loginField = new JTextField();
		final JPasswordField passwordField = new JPasswordField();
		// Uses the same column layout as DeviceDialog's form, with narrower fields of at least 80
		// dlu.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"right:max(pref;40dlu), 4dlu, fill:max(pref;80dlu):grow", ""));
		builder.append(Messages.get("device.installLogin.login"), loginField);
		builder.append(Messages.get("device.installLogin.password"), passwordField);
		JPanel panel = builder.getPanel();
		// Any answer but OK, closing the window included, cancels.
		if (JOptionPane.showConfirmDialog(window, panel, Messages.get("device.installLogin"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		new BackgroundTask(window, Messages.get("device.installLogin"), Messages.get("device.task.message")) {
			@Override
			protected void work() {
				// The task reads the login and password from the fields when it runs, after the
				// confirm dialog has closed.
				controller.writeInstallLogin(url, username, password, loginField.getText(),
						new String(passwordField.getPassword()));
			}

			@Override
			protected void finish() {
			}
		}.start();
	}
}
