/*
 * Shows a form for a panel's URL, user and password above a list of panels found on the network,
 * and returns the three fields once the modal dialog closes. The first showModal starts a
 * discovery thread that every later dialog shares. Each dialog adds its listener only while it is
 * open, then removes it and notifies the discovery. The listener's callbacks hand each change to
 * the event thread through invokeLater, and only addPanel and removePanel touch the panels map and
 * the list model. Selecting a listed panel copies its URL into the URL field.
 */
package app.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import app.i18n.Messages;
import app.ui.BaseDialog;
import app.ui.ServiceDiscovery;
import app.ui.SortableEntry;

/**
 * Asks for the panel to talk to: its URL, user and password. While it is open it lists the panels
 * that announce themselves as HTTP services on the network; choosing one fills in its URL.
 */
public final class DeviceDialog extends BaseDialog {

	/**
	 * One discovery for the program; its thread closes the mDNS socket when notified.
	 */
	private static ServiceDiscovery discovery;

	private JTextField urlField;
	private JTextField userField;
	private JPasswordField passwordField;
	/**
	 * Holds the SortableEntry objects that showPanels rebuilds from the panels map.
	 */
	private DefaultListModel panelModel = new DefaultListModel();
	/**
	 * The panels found, by service name.
	 */
	private Map panels = new HashMap();

	/**
	 * A newly seen service is only named, so serviceAdded asks for its details, and the answer
	 * arrives through serviceResolved.
	 */
	private ServiceListener listener = new ServiceListener() {
		@Override
		public void serviceAdded(ServiceEvent event) {
			event.getDNS().requestServiceInfo(event.getType(), event.getName());
		}

		@Override
		public void serviceRemoved(final ServiceEvent event) {
			// Discovery callbacks do not run on the event thread, so changes to the map and model
			// are passed to it.
			SwingUtilities.invokeLater(() -> removePanel(event.getName()));
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			final ServiceInfo info = event.getInfo();
			final String[] urls = info.getURLs();
			// A service with no URL is not listed; when it has several, the first is used.
			if (urls.length > 0)
				SwingUtilities.invokeLater(() -> addPanel(info.getName(), urls[0]));
		}
	};

	public DeviceDialog(JFrame owner, String title, String url, String username, String password) {
		super(owner, title);
		urlField = new JTextField(url);
		userField = new JTextField(username);
		passwordField = new JPasswordField(password);
		final JList panelList = new JList(panelModel);
		panelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		panelList.setVisibleRowCount(4);
		panelList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean selected, boolean focused) {
				// The cell renders the entry's label instead of the entry object.
				return super.getListCellRendererComponent(list, ((SortableEntry) value).label, index,
						selected, focused);
			}
		});
		// A null selection, which clearing the model in showPanels can cause, leaves the URL field
		// unchanged.
		panelList.addListSelectionListener(e -> {
			SortableEntry entry = (SortableEntry) panelList.getSelectedValue();
			if (entry != null)
				urlField.setText(entry.id);
		});
		JButton acceptButton = new JButton(Messages.get("dialog.accept"));
		acceptButton.addActionListener(acceptAction);
		JButton cancelButton = new JButton(Messages.get("dialog.cancel"));
		cancelButton.addActionListener(cancelAction);
		JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(acceptButton, cancelButton);
		// Labels sit right-aligned in a column at least 40 dlu wide, and fields fill the rest, at
		// least 160 dlu; the builder's append calls add the rows.
		FormLayout layout = new FormLayout(
				"right:max(pref;40dlu), 4dlu, fill:max(pref;160dlu):grow", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(Messages.get("device.dialog.found"), new JScrollPane(panelList));
		builder.append(Messages.get("device.dialog.url"), urlField);
		builder.append(Messages.get("device.dialog.user"), userField);
		builder.append(Messages.get("device.dialog.password"), passwordField);
		// Layout
		JRootPane rootPane = getRootPane();
		// Leaves a 20-pixel gap between the form and the button bar.
		rootPane.setLayout(new BorderLayout(0, 20));
		rootPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		rootPane.add(builder.getPanel(), BorderLayout.CENTER);
		rootPane.add(buttonPanel, BorderLayout.SOUTH);
		// Enter accepts the dialog.
		rootPane.setDefaultButton(acceptButton);
		bindEscapeKey();
	}

	/**
	 * Listens for panels while the dialog is shown.
	 */
	@Override
	public void showModal() {
		// The discovery is created once and kept in a static field; its daemon thread does not
		// keep the program alive.
		if (discovery == null) {
			discovery = new ServiceDiscovery();
			Thread thread = new Thread(discovery, "ServiceDiscovery");
			thread.setDaemon(true);
			thread.start();
		}
		discovery.addListener(listener);
		// The finally block removes the listener and notifies the discovery whether the dialog
		// returns normally or throws.
		try {
			super.showModal();
		} finally {
			discovery.removeListener(listener);
			// notify needs the discovery's monitor, hence the synchronized block.
			synchronized (discovery) {
				discovery.notify();
			}
		}
	}

	private void addPanel(String name, String url) {
		// Keyed by service name, so a service that resolves again replaces its earlier entry
		// rather than adding a second one.
		panels.put(name, new SortableEntry(null, name, url, null, url, name + "  " + url, null));
		showPanels();
	}

	private void removePanel(String name) {
		panels.remove(name);
		showPanels();
	}

	/**
	 * Lists the panels in SortableEntry's order: by name, then URL.
	 */
	private void showPanels() {
		// Every change rebuilds the whole list from the map, sorted by SortableEntry's natural
		// order.
		List entries = new ArrayList(panels.values());
		Collections.sort(entries);
		panelModel.clear();
		for (Iterator i = entries.iterator(); i.hasNext();)
			panelModel.addElement(i.next());
	}

	public String getUrl() {
		return urlField.getText();
	}

	public String getUsername() {
		return userField.getText();
	}

	public String getPassword() {
		// The field returns a char array, which is turned into a String for the caller.
		return new String(passwordField.getPassword());
	}
}
