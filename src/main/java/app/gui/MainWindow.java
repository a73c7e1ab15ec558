package app.gui;

import app.config.AppConfig;
import app.config.NodeClipboard;
import app.config.ProjectController;
import app.export.ProjectXmlReader;
import app.export.ProjectXmlWriter;
import app.expression.AddressTree;
import app.i18n.Messages;
import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DatapointNode;
import app.project.ProjectModel;
import app.ui.AboutDialog;
import app.ui.AddressDialog;
import app.ui.ResourceMonitorDialog;
import com.jalrerio.knxview.config.AppInfo;
import com.jalrerio.knxview.config.model.params.Parameter;
import com.jalrerio.knxview.config.util.ImageEntry;
import com.jalrerio.knxview.config.util.ImageStore;
import logging.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The main window: the project tree and the address tree on the left, the editor of the node
 * selected in either of them on the right with the help area below it, and the menus of every
 * job.
 */
public class MainWindow extends JFrame {

	/**
	 * Owns dialogs that are given no owner; the first window takes the place of a default owner.
	 */
	private static JFrame defaultOwner;

	private ProjectController controller;

	private JTree projectTree;
	private JTree addressTree;
	private NodeEditor editor;
	private JEditorPane helpArea;
	private JScrollPane helpPane;

	/**
	 * The file the project was last opened from or saved to; null for a new project.
	 */
	private File projectFile;

	/**
	 * The clipboard of Copy and Paste: the copied node's type id and its XML. The images the XML
	 * names are kept beside it under their resource names.
	 */
	private NodeClipboard clipboard = new NodeClipboard();
	private ImageStore clipboardImages;

	private WindowAction addChildAction = new WindowAction("addChild", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
	private WindowAction removeAction = new WindowAction("remove", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	private WindowAction moveUpAction = new WindowAction("moveUp", KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK));
	private WindowAction moveDownAction = new WindowAction("moveDown", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK));
	private WindowAction copyAction = new WindowAction("copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
	private WindowAction pasteAction = new WindowAction("paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
	private WindowAction addAddressAction = new WindowAction("addAddress", null);
	private WindowAction editAddressAction = new WindowAction("editAddress", null);
	private WindowAction removeAddressAction = new WindowAction("removeAddress", null);
	private WindowAction linkAction = new WindowAction("link", KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));

	private JRadioButtonMenuItem levels2Item;
	private JRadioButtonMenuItem levels3Item;

	public MainWindow(ProjectController controller) {
		super(AppInfo.name);
		this.controller = controller;
		setDefaultOwner(this);

		// Trees: their models are bound by refresh().
		projectTree = new JTree((TreeModel)null);
		projectTree.setName("projectTree");
		addressTree = new JTree((TreeModel)null);
		addressTree.setName("addressTree");
		addressTree.setRootVisible(false);
		addressTree.setShowsRootHandles(true);
		// Without a transfer handler the trees leave Ctrl+C and Ctrl+V to the Edit menu.
		projectTree.setTransferHandler(null);
		addressTree.setTransferHandler(null);
		projectTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				showSelected(getSelectedNode());
			}
		});
		addressTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				showSelected(getSelectedAddress());
			}
		});
		projectTree.addMouseListener(new PopupListener(createPopup(new Action[] {
				addChildAction, removeAction, moveUpAction, moveDownAction, null, copyAction, pasteAction, null, linkAction })));
		addressTree.addMouseListener(new PopupListener(createPopup(new Action[] {
				addAddressAction, editAddressAction, removeAddressAction, null, linkAction })));

		editor = new NodeEditor(controller);
		helpArea = new JEditorPane("text/html", "");
		helpArea.setEditable(false);
		helpPane = new JScrollPane(helpArea);
		helpPane.setPreferredSize(new Dimension(200, 110));
		helpPane.setVisible(AppConfig.getBoolean("ui.help.show"));

		// Layout
		JSplitPane trees = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(projectTree), new JScrollPane(addressTree));
		trees.setResizeWeight(0.6);
		JPanel editorPanel = new JPanel(new BorderLayout());
		editorPanel.add(editor, BorderLayout.CENTER);
		editorPanel.add(helpPane, BorderLayout.SOUTH);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, trees, editorPanel);
		main.setDividerLocation(320);
		getContentPane().add(main, BorderLayout.CENTER);

		setJMenuBar(createMenuBar());
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		placeWindow();
		updateActions();
	}

	public static void setDefaultOwner(JFrame owner) {
		defaultOwner = owner;
	}

	public static JFrame getDefaultOwner() {
		return defaultOwner;
	}

	/**
	 * Binds both trees to the controller's new models, after a new or opened project.
	 */
	public void refresh() {
		projectTree.setModel(controller.getProjectModel().getTreeModel());
		addressTree.setModel(controller.getAddressTree().getTreeModel());
		expandAddresses();
		updateLevels();
		updateTitle();
		ConfigNode root = controller.getProjectModel().getRoot();
		if (root != null)
			projectTree.setSelectionPath(new TreePath(root));
		else
			showSelected(null);
	}

	/**
	 * Selects a node that was just added to the project tree.
	 */
	public void nodeAdded(ConfigNode node) {
		selectNode(node);
	}

	private void selectNode(ConfigNode node) {
		DefaultTreeModel model = controller.getProjectModel().getTreeModel();
		TreePath path = new TreePath(model.getPathToRoot(node));
		projectTree.setSelectionPath(path);
		projectTree.scrollPathToVisible(path);
	}

	/**
	 * Tells the outcome of a device call. The text is looked up under the operation and the code,
	 * then under the code alone, else the code itself is named. Called from any thread.
	 */
	public void showStatus(final String operation, final int code) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showStatus(operation, code);
				}
			});
			return;
		}
		String key = "status." + operation + "." + code;
		String text = Messages.get(key);
		if (text.equals(key)) {
			key = "status." + code;
			text = Messages.get(key);
			if (text.equals(key))
				text = Messages.format("status.other", Integer.valueOf(code));
			text = Messages.get("status." + operation) + ": " + text;
		}
		if (code == 200)
			Dialogs.showInfo(this, text);
		else
			Dialogs.showError(this, text);
	}

	/* Menus */

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();

		JMenu file = createMenu("file");
		file.add(createItem(new WindowAction("new", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK))));
		file.add(createItem(new WindowAction("open", KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK))));
		file.add(createItem(new WindowAction("save", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK))));
		file.add(createItem(new WindowAction("saveAs", null)));
		file.addSeparator();
		file.add(createItem(new WindowAction("exit", null)));
		bar.add(file);

		JMenu edit = createMenu("edit");
		edit.add(createItem(addChildAction));
		edit.add(createItem(removeAction));
		edit.addSeparator();
		edit.add(createItem(moveUpAction));
		edit.add(createItem(moveDownAction));
		edit.addSeparator();
		edit.add(createItem(copyAction));
		edit.add(createItem(pasteAction));
		bar.add(edit);

		JMenu addresses = createMenu("addresses");
		addresses.add(createItem(new WindowAction("importEsf", null)));
		addresses.addSeparator();
		addresses.add(createItem(addAddressAction));
		addresses.add(createItem(editAddressAction));
		addresses.add(createItem(removeAddressAction));
		addresses.addSeparator();
		ButtonGroup levels = new ButtonGroup();
		levels2Item = new JRadioButtonMenuItem(new WindowAction("levels2", null));
		levels2Item.setName("levels2");
		levels3Item = new JRadioButtonMenuItem(new WindowAction("levels3", null));
		levels3Item.setName("levels3");
		levels.add(levels2Item);
		levels.add(levels3Item);
		addresses.add(levels2Item);
		addresses.add(levels3Item);
		addresses.addSeparator();
		addresses.add(createItem(linkAction));
		bar.add(addresses);

		JMenu tools = createMenu("tools");
		tools.add(createItem(new WindowAction("resources", null)));
		bar.add(tools);

		JMenu view = createMenu("view");
		JCheckBoxMenuItem helpItem = new JCheckBoxMenuItem(new WindowAction("help", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0)));
		helpItem.setName("help");
		helpItem.setSelected(AppConfig.getBoolean("ui.help.show"));
		view.add(helpItem);
		bar.add(view);

		bar.add(new DeviceMenu(this, controller));

		JMenu help = createMenu("helpMenu");
		help.add(createItem(new WindowAction("about", null)));
		bar.add(help);
		return bar;
	}

	private static JMenu createMenu(String name) {
		JMenu menu = new JMenu(Messages.get("menu." + name));
		menu.setName(name);
		return menu;
	}

	private static JMenuItem createItem(WindowAction action) {
		JMenuItem item = new JMenuItem(action);
		item.setName(action.command);
		return item;
	}

	private static JPopupMenu createPopup(Action[] actions) {
		JPopupMenu popup = new JPopupMenu();
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] == null)
				popup.addSeparator();
			else
				popup.add(actions[i]);
		}
		return popup;
	}

	/**
	 * Runs the command of a menu item.
	 */
	void perform(String command) {
		if ("new".equals(command)) {
			controller.refreshAll();
			projectFile = null;
			updateTitle();
		} else if ("open".equals(command)) {
			File file = Dialogs.chooseFile(this, Dialogs.OPEN, "project");
			if (file != null && controller.openProject(file)) {
				projectFile = file;
				updateTitle();
				expandAddresses();
				updateLevels();
			}
		} else if ("save".equals(command) && projectFile != null) {
			controller.saveProject(projectFile);
		} else if ("save".equals(command) || "saveAs".equals(command)) {
			File file = Dialogs.chooseFile(this, Dialogs.SAVE, "project");
			if (file != null && controller.saveProject(file)) {
				projectFile = file;
				updateTitle();
			}
		} else if ("exit".equals(command)) {
			System.exit(0);
		} else if ("addChild".equals(command)) {
			nodeAdded(controller.getProjectModel().addNode(getSelectedNode()));
		} else if ("remove".equals(command)) {
			ConfigNode node = getSelectedNode();
			ConfigNode parent = node.getParent();
			controller.getProjectModel().removeNode(node);
			selectNode(parent);
		} else if ("moveUp".equals(command) || "moveDown".equals(command)) {
			ConfigNode node = getSelectedNode();
			int index = node.getParent().getIndex(node) + ("moveUp".equals(command) ? -1 : 1);
			controller.getProjectModel().reorderNode(node, index);
			selectNode(node);
		} else if ("copy".equals(command)) {
			copy(getSelectedNode());
		} else if ("paste".equals(command)) {
			paste(getSelectedNode());
		} else if ("importEsf".equals(command)) {
			importAddresses();
		} else if ("addAddress".equals(command)) {
			addAddress();
		} else if ("editAddress".equals(command)) {
			editAddress(getSelectedAddress());
		} else if ("removeAddress".equals(command)) {
			controller.getAddressTree().removeNode(getSelectedAddress());
		} else if ("levels2".equals(command) || "levels3".equals(command)) {
			controller.getAddressTree().setLevels("levels2".equals(command) ? 2 : 3);
			expandAddresses();
		} else if ("link".equals(command)) {
			controller.linkItems(getSelectedAddress(), (DatapointNode)getSelectedNode());
		} else if ("resources".equals(command)) {
			ResourceMonitorDialog dialog = new ResourceMonitorDialog(controller, this);
			dialog.refresh();
			dialog.dispose();
		} else if ("help".equals(command)) {
			boolean show = !helpPane.isVisible();
			AppConfig.setBoolean("ui.help.show", show);
			helpPane.setVisible(show);
			helpPane.getParent().validate();
		} else if ("about".equals(command)) {
			new AboutDialog(this).showModal();
		}
		updateActions();
	}

	/* Edit */

	/**
	 * Copies a page, a control, a room thermostat or a logic function as XML.
	 */
	private void copy(ConfigNode node) {
		try {
			StringWriter xml = new StringWriter();
			ImageStore images = new ImageStore();
			new ProjectXmlWriter(xml, images).writeSection(node);
			clipboard.setContent(node.getTypeId(), xml.toString());
			clipboardImages = images;
		} catch (Exception ex) {
			Log.logThrowable(ex);
			Dialogs.showError(this, Messages.get("edit.copy.failed"));
		}
	}

	/**
	 * Pastes the copied node over the selected one. A control of another type is first turned into
	 * the copied type through its type parameter, whose event puts a new node in its place.
	 */
	private void paste(ConfigNode node) {
		try {
			if (!node.getTypeId().equals(clipboard.getTypeId())) {
				ConfigNode parent = node.getParent();
				int index = parent.getIndex(node);
				node.getParameter("type").setValue(clipboard.getTypeId());
				node = parent.getChildAt(index);
			}
			ProjectXmlReader reader = new ProjectXmlReader(controller);
			reader.read(new ByteArrayInputStream(clipboard.getXml().getBytes("UTF-8")), node);
			// Images come back under the resource names the copy gave them.
			Map parameters = reader.getParameters();
			for (Iterator i = clipboardImages.getEntries().iterator(); i.hasNext();) {
				Map.Entry image = (Map.Entry)i.next();
				Parameter parameter = (Parameter)parameters.get(image.getKey());
				if (parameter != null)
					parameter.setValue((ImageEntry)image.getValue());
			}
			node.refreshNode();
			controller.getProjectModel().getTreeModel().nodeStructureChanged(node);
			selectNode(node);
			editor.showNode(node);
		} catch (Exception ex) {
			Log.logThrowable(ex);
			Dialogs.showError(this, Messages.get("edit.paste.failed"));
		}
	}

	/* Addresses */

	/**
	 * Imports an ESF file; when addresses exist, asks whether it replaces or joins them.
	 */
	private void importAddresses() {
		File file = Dialogs.chooseFile(this, Dialogs.OPEN, "esf");
		if (file == null)
			return;
		boolean replace = false;
		if (controller.getAddressTree().hasContent()) {
			Object[] options = { Messages.get("address.import.replace"), Messages.get("address.import.merge"),
					Messages.get("dialog.cancel") };
			int answer = JOptionPane.showOptionDialog(this, Messages.get("address.import.question"),
					Messages.get("address.import.title"), JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (answer != 0 && answer != 1)
				return;
			replace = (answer == 0);
		}
		controller.importAddresses(file, replace);
		expandAddresses();
		updateLevels();
	}

	/**
	 * Adds an address below the selected group, or beside the selected address.
	 */
	private void addAddress() {
		AddressNode group = getSelectedAddress();
		if (group == null)
			group = (AddressNode)((TreeNode)addressTree.getModel().getRoot()).getChildAt(0);
		else if (group.getLevel().getParentLevel() == null)
			group = group.getParent();
		AddressDialog dialog = new AddressDialog(this, group, true);
		dialog.showModal();
		if (!dialog.isCancelled())
			selectAddress(controller.getAddressTree().addNode(group, dialog.getAddressName(), dialog.getValue()));
	}

	/**
	 * Sets the dialog's name and value on an address through the address tree's model; a new value
	 * moves the address, with its sub-addresses and links, to its place among its siblings.
	 */
	private void editAddress(AddressNode node) {
		AddressDialog dialog = new AddressDialog(this, node, false);
		dialog.showModal();
		if (dialog.isCancelled())
			return;
		AddressTree addresses = controller.getAddressTree();
		DefaultTreeModel model = addresses.getTreeModel();
		node.setName(dialog.getAddressName());
		if (dialog.getValue() == node.getValue()) {
			showSelected(node);
			return;
		}
		AddressNode parent = node.getParent();
		model.removeNodeFromParent(node);
		node.setValue(dialog.getValue());
		// Siblings stay sorted by value.
		int index = 0;
		while (index < parent.getChildCount() && ((AddressNode)parent.getChildAt(index)).getValue() < node.getValue())
			index++;
		model.insertNodeInto(node, parent, index);
		// The address and those below it are indexed under their new numbers.
		addresses.rebuildIndex();
		selectAddress(node);
	}

	private void selectAddress(AddressNode node) {
		TreePath path = new TreePath(controller.getAddressTree().getTreeModel().getPathToRoot(node));
		addressTree.setSelectionPath(path);
		addressTree.scrollPathToVisible(path);
	}

	/**
	 * Opens the address groups below the hidden root.
	 */
	private void expandAddresses() {
		for (int row = 0; row < addressTree.getRowCount(); row++)
			addressTree.expandRow(row);
	}

	private void updateLevels() {
		if (controller.getAddressTree().getLevels() == 2)
			levels2Item.setSelected(true);
		else
			levels3Item.setSelected(true);
	}

	/* Selection */

	ConfigNode getSelectedNode() {
		TreePath path = projectTree.getSelectionPath();
		return (path == null) ? null : (ConfigNode)path.getLastPathComponent();
	}

	AddressNode getSelectedAddress() {
		TreePath path = addressTree.getSelectionPath();
		return (path == null) ? null : (AddressNode)path.getLastPathComponent();
	}

	/**
	 * Shows a node selected in either tree in the editor and its help in the help area.
	 */
	private void showSelected(ConfigNode node) {
		editor.showNode(node);
		String text = "";
		if (node != null) {
			String key = node.getTypeId() + ".help";
			text = Messages.get(key);
			if (text.equals(key))
				text = "";
		}
		helpArea.setText(text);
		helpArea.setCaretPosition(0);
		updateActions();
	}

	/**
	 * Enables the actions that apply to the current selections and clipboard.
	 */
	private void updateActions() {
		ConfigNode node = getSelectedNode();
		ConfigNode parent = (node == null) ? null : node.getParent();
		boolean listChild = parent != null && parent.isList() && !(node instanceof DatapointNode);
		addChildAction.setEnabled(node != null && node.isList());
		removeAction.setEnabled(listChild);
		moveUpAction.setEnabled(listChild && parent.getIndex(node) > 0);
		moveDownAction.setEnabled(listChild && parent.getIndex(node) < parent.getChildCount() - 1);
		copyAction.setEnabled(node != null && ProjectModel.isEditableComponent(node));
		pasteAction.setEnabled(node != null && ProjectModel.canPaste(node, clipboard));

		AddressNode address = getSelectedAddress();
		addAddressAction.setEnabled(addressTree.getModel() != null);
		editAddressAction.setEnabled(address != null && address.getLevel().hasBits());
		removeAddressAction.setEnabled(address != null && address.getLevel().hasBits());
		linkAction.setEnabled(address != null && address.getLevel().isExternal() && node instanceof DatapointNode
				&& ProjectModel.isLinkableNode(parent));
	}

	/* Window */

	private void updateTitle() {
		setTitle((projectFile == null) ? AppInfo.name : AppInfo.name + " - " + projectFile.getName());
	}

	/**
	 * Places the window as the "geometry" property says (WxH, optionally followed by +X+Y), else
	 * at a default size in the middle of the screen.
	 */
	private void placeWindow() {
		Matcher m = (AppConfig.geometry == null) ? null
				: Pattern.compile("(\\d+)x(\\d+)(?:([+-]\\d+)([+-]\\d+))?").matcher(AppConfig.geometry.trim());
		if (m != null && m.matches()) {
			setSize(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
			if (m.group(3) != null)
				setLocation(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
			else
				setLocationRelativeTo(null);
		} else {
			setSize(1000, 700);
			setLocationRelativeTo(null);
		}
	}

	/**
	 * A menu item's action: its text and key come from the command, its work from perform().
	 */
	private final class WindowAction extends AbstractAction {

		private String command;

		WindowAction(String command, KeyStroke key) {
			super(Messages.get("menu." + command));
			this.command = command;
			putValue(ACCELERATOR_KEY, key);
		}

		public void actionPerformed(ActionEvent e) {
			perform(command);
		}

	}

	/**
	 * Selects the row under the mouse and opens the tree's context menu.
	 */
	private static final class PopupListener extends MouseAdapter {

		private JPopupMenu popup;

		PopupListener(JPopupMenu popup) {
			this.popup = popup;
		}

		public void mousePressed(MouseEvent e) {
			show(e);
		}

		public void mouseReleased(MouseEvent e) {
			show(e);
		}

		private void show(MouseEvent e) {
			if (!e.isPopupTrigger())
				return;
			JTree tree = (JTree)e.getComponent();
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			if (path != null)
				tree.setSelectionPath(path);
			popup.show(tree, e.getX(), e.getY());
		}

	}

}
