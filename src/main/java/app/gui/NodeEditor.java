/*
 * Builds a scrolling form for whichever project object is selected and keeps that form in step
 * with the model. showNode records the node, moves this panel's tree listener onto the
 * controller's current project and address tree models, and rebuilds. Each user edit goes through
 * change, or straight to the node for datapoint flags and links, and then schedules one deferred
 * rebuild on the event thread. Tree model events that touch the shown node schedule the same
 * rebuild. rebuild throws away all rows, builds new ones from the node's current state, and gives
 * keyboard focus back to the parameter editor that had it, using the editors map filled during the
 * build.
 */
package app.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import app.common.ChooserData;
import app.config.ProjectController;
import app.editor.EditorTypes;
import app.export.ProjectXmlWriter;
import app.geom.Polygon;
import app.i18n.Messages;
import app.platform.Platform;
import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DatapointNode;
import app.project.FlagType;
import app.ui.ChooserDialog;

import com.jalrerio.knxview.config.model.params.Parameter;
import com.jalrerio.knxview.config.model.params.ParameterScene;
import com.jalrerio.knxview.config.model.params.ParameterTelegram;
import com.jalrerio.knxview.config.util.ImageChooser;
import com.jalrerio.knxview.config.util.ImageEntry;
import com.jalrerio.knxview.config.util.MimeCodec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;

/**
 * Editor of the node selected in the project or address tree: one row per visible parameter of a
 * ConfigNode (and a map's view below them), the size, flags and links of a DatapointNode, the
 * address, name and datapoints of an AddressNode. The rows are rebuilt after every change and
 * whenever either tree model reports the node changed, so visibility and option lists follow the
 * model.
 */
public class NodeEditor extends JPanel implements TreeModelListener {

	private ProjectController controller;
	/**
	 * The object being edited; null or an unsupported type gives only a blank title and no rows.
	 */
	private Object node;
	/**
	 * The tree models this panel listens to, compared by identity in showNode so a replaced model
	 * loses the listener and the new one gains it.
	 */
	private TreeModel projectModel;
	private TreeModel addressModel;
	private JLabel title = new JLabel();
	/**
	 * Holds the form panel that rebuild creates; it is emptied and refilled on each rebuild.
	 */
	private JPanel rows = new JPanel(new BorderLayout());
	/**
	 * Holds a map section's view below the form rows.
	 */
	private JPanel viewHolder = new JPanel(new FlowLayout(FlowLayout.LEFT));
	/** The editor component of each parameter id, so focus comes back to it after a rebuild. */
	private Map editors = new HashMap();
	/**
	 * True while a rebuild is queued on the event thread, so several changes in one burst of
	 * events cause a single rebuild.
	 */
	private boolean rebuildPending;

	public NodeEditor(ProjectController controller) {
		super(new BorderLayout());
		this.controller = controller;
		// The title is bold and padded by 6 pixels on each side.
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		title.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add(title, BorderLayout.NORTH);
		JPanel content = new JPanel(new BorderLayout());
		content.add(rows, BorderLayout.NORTH);
		content.add(viewHolder, BorderLayout.CENTER);
		JScrollPane scroll = new JScrollPane(content);
		scroll.setBorder(null);
		// Sets the scroll unit to 16 pixels per step.
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Shows the editor of a ConfigNode, DatapointNode or AddressNode; null or any other object
	 * shows an empty editor. Listens to the current tree models, which refreshAll replaces.
	 */
	public void showNode(Object node) {
		this.node = node;
		// The models are fetched again on every call rather than cached, because the controller
		// may hand out new ones after a refresh.
		TreeModel currentProjectModel = controller.getProjectModel().getTreeModel();
		TreeModel currentAddressModel = controller.getAddressTree().getTreeModel();
		if (currentProjectModel != projectModel) {
			// Detaching from the old model first keeps a discarded model from still triggering
			// rebuilds of this panel.
			if (projectModel != null) projectModel.removeTreeModelListener(this);
			projectModel = currentProjectModel;
			if (currentProjectModel != null) currentProjectModel.addTreeModelListener(this);
		}
		if (currentAddressModel != addressModel) {
			if (addressModel != null) addressModel.removeTreeModelListener(this);
			addressModel = currentAddressModel;
			if (currentAddressModel != null) currentAddressModel.addTreeModelListener(this);
		}
		rebuild();
	}

	/** Rebuilds once after the events of the current change are over. */
	private void scheduleRebuild() {
		// A request made while one is queued is dropped; the flag is cleared just before the
		// rebuild runs, so a change made after that can queue another.
		if (rebuildPending) return;
		rebuildPending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				rebuildPending = false;
				rebuild();
			}
		});
	}

	private void rebuild() {
		// The parameter whose editor has the focus gets it back in the new rows.
		Object focused = null;
		// The focus owner is matched against each editor or anything inside it, such as a combo's
		// inner field or a panel's button.
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		for (Object k : editors.keySet()) {
			Component c = (Component) editors.get(k);
			if (owner != null && (c == owner || SwingUtilities.isDescendingFrom(owner, c))) focused = k;
		}
		// The old editors are forgotten before new ones are built; only the focused parameter's id
		// survives.
		editors.clear();
		rows.removeAll();
		viewHolder.removeAll();
		// Two columns: right-aligned labels at least 60 dialog units wide, a 4 dlu gap, and
		// editors at least 140 dlu wide that take the extra width.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"right:max(pref;60dlu), 4dlu, fill:max(pref;140dlu):grow", ""));
		builder.setDefaultDialogBorder();
		// A single space keeps the title label's height when nothing is shown.
		title.setText(node == null ? " " : node.toString());
		if (node instanceof DatapointNode) {
			buildDatapoint(builder, (DatapointNode) node);
		} else if (node instanceof AddressNode) {
			buildAddress(builder, (AddressNode) node);
		} else if (node instanceof ConfigNode) {
			ConfigNode configNode = (ConfigNode) node;
			for (Parameter p : configNode) {
				// Hidden parameters, and types createEditor returns null for, get no row and no
				// editors entry, so focus cannot come back to them.
				if (!p.isVisible()) continue;
				JComponent editor = createEditor(p);
				if (editor == null) continue;
				editors.put(p.getId(), editor);
				// An action row has no label because its button already carries the parameter's
				// label.
				builder.append("action".equals(p.getType()) ? "" : p.getLabel(), editor);
			}
			// Only map sections show a view; the controller's view manager supplies the component
			// for this node.
			if ("sectionId.map".equals(configNode.getTypeId())) {
				JComponent view = controller.getViewManager().getView(configNode);
				viewHolder.add(view);
				view.repaint();
			}
		}
		rows.add(builder.getPanel(), BorderLayout.CENTER);
		revalidate();
		repaint();
		// Focus is requested only if the same parameter id got an editor in the new rows, so a
		// parameter that has just become hidden loses the focus.
		if (focused != null && editors.get(focused) != null)
			((Component) editors.get(focused)).requestFocusInWindow();
	}

	/** One editor per parameter type; null for "hidden" and for types it does not know. */
	private JComponent createEditor(final Parameter p) {
		String type = p.getType();
		Object value = p.getValue();
		// Text, password and number share one field; numbers are checked in commitText when the
		// text is committed.
		if ("text".equals(type) || "password".equals(type) || "number".equals(type)) {
			JTextField field = "password".equals(type) ? new JPasswordField() : new JTextField();
			field.setText(value == null ? "" : value.toString());
			commitOnEnterOrFocus(field, p);
			return field;
		} else if ("boolean".equals(type)) {
			final JCheckBox box = new JCheckBox();
			// Any value other than Boolean.TRUE, null included, shows as unchecked.
			box.setSelected(Boolean.TRUE.equals(value));
			box.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					change(p, Boolean.valueOf(box.isSelected()));
				}
			});
			return box;
		} else if ("choice".equals(type) || "nodeRef".equals(type)) {
			// The options are copied into the combo once; a changed option list shows after the
			// next rebuild.
			final JComboBox combo = new JComboBox(p.getOptions().toArray());
			if ("choice".equals(type)) combo.setRenderer(new OptionRenderer(p));
			// The listener is added after the selection is set, so showing the current value does
			// not count as a user change.
			combo.setSelectedItem(value);
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object selected = combo.getSelectedItem();
					// A null selection, or picking the value already stored, leaves the parameter
					// untouched.
					if (selected != null && !selected.equals(p.getValue())) change(p, selected);
				}
			});
			return combo;
		} else if ("image".equals(type)) {
			return createImageEditor(p);
		} else if ("icon".equals(type)) {
			return createIconEditor(p);
		} else if ("telegram".equals(type)) {
			int editorType = ((ParameterTelegram) p).getEditorType();
			// Telegrams of any other editor type are edited as text, with dates and times
			// formatted by telegramText.
			if (editorType != EditorTypes.PERCENT && editorType != EditorTypes.ANGLE) {
				JTextField field = new JTextField(telegramText(p));
				commitOnEnterOrFocus(field, p);
				return field;
			}
			// PERCENT edits a 0..100 value, ANGLE a 0..360 one.
			int max = (editorType == EditorTypes.PERCENT) ? 100 : 360;
			// Out-of-range numbers are clamped for display only, e.g. 150 for PERCENT shows 100
			// and -5 shows 0; a value that is not a number shows 0.
			int current = (value instanceof Number) ? Math.max(0, Math.min(max, ((Number) value).intValue())) : 0;
			final JSpinner spinner = new JSpinner(new SpinnerNumberModel(current, 0, max, 1));
			spinner.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					// The spinner's value is committed as text, and only when it differs from the
					// stored value's text.
					String v = spinner.getValue().toString();
					if (!v.equals(telegramText(p))) change(p, v);
				}
			});
			return spinner;
		} else if ("scene".equals(type)) {
			return createSceneEditor((ParameterScene) p);
		} else if ("polygon".equals(type)) {
			// The polygon is shown in the form ProjectXmlWriter writes, so parsePolygon can read
			// it back.
			JTextField field = new JTextField(value == null ? "" : ProjectXmlWriter.polygonToString((Polygon) value));
			commitOnEnterOrFocus(field, p);
			return field;
		} else if ("action".equals(type)) {
			// The button fires the parameter's event, e.g. the e-mail section's test.
			JButton button = new JButton(p.getLabel());
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// change is called with null; what the click then does is up to the
					// parameter's setValue.
					change(p, null);
				}
			});
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			panel.add(button);
			return panel;
		}
		return null;
	}

	/** A user's change: the parameter's own setValue, then the rows follow the model. */
	private void change(Parameter p, Object value) {
		// The value is set before the rebuild is queued, so the rebuilt rows read it back from the
		// parameter.
		p.setValue(value);
		scheduleRebuild();
	}

	private void commitOnEnterOrFocus(final JTextField field, final Parameter p) {
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter commits at once.
				commitText(p, field);
			}
		});
		field.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// A temporary focus loss, such as to a popup or another window, does not commit; a
				// permanent one does.
				if (!e.isTemporary()) commitText(p, field);
			}
		});
	}

	/**
	 * Checks and sets the text of a text, password, number, telegram or polygon editor. A text
	 * the check refuses is reported and the field shows the model's value again.
	 */
	private void commitText(Parameter p, JTextField field) {
		String text = field.getText();
		Object old = p.getValue();
		if ("polygon".equals(p.getType())) {
			String oldPoints = (old == null) ? "" : ProjectXmlWriter.polygonToString((Polygon) old);
			// Unchanged text is not committed; with no polygon yet, even an empty text goes on, so
			// the parameter gets an empty polygon.
			if (old != null && text.equals(oldPoints)) return;
			List points = parsePolygon(text);
			if (points == null) {
				refuse(field, Messages.get("editor.polygon.invalid"), oldPoints);
				return;
			}
			// The points go into the parameter's own polygon, which the map view draws.
			Polygon polygon = (old == null) ? new Polygon() : (Polygon) old;
			// Parse failures return before this point, so clear and addAll replace every point in
			// place and never leave the polygon half-filled.
			polygon.getPoints().clear();
			polygon.getPoints().addAll(points);
			change(p, polygon);
			return;
		}
		// Telegram values are compared as formatted text, so an unedited date field does not
		// overwrite the Date value with a string.
		String oldText = "telegram".equals(p.getType()) ? telegramText(p) : (old == null) ? "" : old.toString();
		if (text.equals(oldText)) return;
		if ("number".equals(p.getType())) {
			Integer min = p.getMin();
			Integer max = p.getMax();
			int n;
			try {
				// Surrounding spaces are allowed; text such as "12a", or an empty field, is
				// refused.
				n = Integer.parseInt(text.trim());
			} catch (NumberFormatException e) {
				refuse(field, numberMessage(min, max), oldText);
				return;
			}
			// Each bound is optional and inclusive; with min 1 and max 10, 0 and 11 are refused
			// and 10 is accepted.
			if ((min != null && n < min.intValue()) || (max != null && n > max.intValue())) {
				refuse(field, numberMessage(min, max), oldText);
				return;
			}
			// The value keeps the class the parameter holds: a number stays a number.
			change(p, (old instanceof Number) ? (Object) Integer.valueOf(n) : (Object) Integer.toString(n));
			return;
		}
		// Only the e-mail section's sender and recipient are checked, and a blank address is let
		// through.
		if (isEmailAddress(p) && text.trim().length() > 0 && !MimeCodec.isValidEmail(text.trim())) {
			refuse(field, Messages.format("editor.email.invalid", text), oldText);
			return;
		}
		// Other texts are set exactly as typed, without trimming.
		change(p, text);
	}

	private void refuse(final JTextField field, final String message, final String oldText) {
		// The field is reset at once, so the refused text does not linger in it.
		field.setText(oldText);
		// Shown after the focus change that committed the text is over.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Dialogs.showWarning(NodeEditor.this, message);
			}
		});
	}

	private static String numberMessage(Integer min, Integer max) {
		// With no bound the message is generic, with only a min it names the min, and otherwise
		// the range message is used, with an empty min when only a max exists.
		if (min == null && max == null) return Messages.get("editor.number.invalid");
		if (max == null) return Messages.format("editor.number.min", min.toString());
		return Messages.format("editor.number.range",
				min == null ? "" : min.toString(), max.toString());
	}

	/** A telegram value as text: a DPT10 time as HH:mm:ss, a DPT11 date as dd/MM/yyyy. */
	private static String telegramText(Parameter p) {
		Object value = p.getValue();
		// A Date is formatted according to the owning node's dpt value: DPT10 gives a time, and
		// any other value gives a date.
		if (value instanceof Date)
			return new SimpleDateFormat("DPT10".equals(p.getNode().getValue("dpt")) ? "HH:mm:ss" : "dd/MM/yyyy").format((Date) value);
		return value == null ? "" : value.toString();
	}

	/** The e-mail section's sender and recipient addresses. */
	private static boolean isEmailAddress(Parameter p) {
		return "sectionId.email".equals(p.getNode().getTypeId())
				&& ("emailFrom".equals(p.getId()) || "emailTo".equals(p.getId()));
	}

	/**
	 * The inverse of ProjectXmlWriter.polygonToString ("x,y" joined by " ; "); null when a point
	 * is not "x,y". An empty text is no point.
	 */
	private static List parsePolygon(String text) {
		List points = new ArrayList();
		// A blank text gives an empty list, not null.
		if (text.trim().length() == 0) return points;
		// "10,20 ; 30,40" gives (10,20) and (30,40); "10,20;" also works because split drops the
		// trailing empty part, but ";10,20" has an empty first part and is refused, as are "1,2,3"
		// and "1,".
		String[] parts = text.split(";");
		for (int i = 0; i < parts.length; i++) {
			String[] xy = parts[i].split(",");
			if (xy.length != 2) return null;
			try {
				points.add(new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return points;
	}

	/** The image's name, a button that chooses one clipped to the platform's size, and a clear button. */
	private JComponent createImageEditor(final Parameter p) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		// A null value shows the "none" label and disables the clear button.
		ImageEntry entry = (ImageEntry) p.getValue();
		panel.add(new JLabel(entry == null ? Messages.get("editor.none") : entry.getName()));
		JButton choose = new JButton(Messages.get("editor.choose"));
		choose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Platform platform = controller.getProjectModel().getPlatform();
				ImageEntry chosen = ImageChooser.chooseAndScaleImage(NodeEditor.this,
						platform.getWidth(), platform.getHeight());
				// A null result from the chooser leaves the value unchanged.
				if (chosen != null) change(p, chosen);
			}
		});
		panel.add(choose);
		JButton clear = new JButton(Messages.get("editor.clear"));
		clear.setEnabled(entry != null);
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				change(p, null);
			}
		});
		panel.add(clear);
		return panel;
	}

	/** The icon and its name, and a button that opens the icon set in the chooser. */
	private JComponent createIconEditor(final Parameter p) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		// With no icon set the choose button is disabled.
		final ChooserData icons = Platform.getIconSet(iconSetName(p));
		String name = (String) p.getValue();
		JLabel label = new JLabel(name == null || name.length() == 0 ? Messages.get("editor.none") : name);
		// The label's icon is looked up by name in the set's entries.
		if (icons != null && name != null) label.setIcon(icons.getEntries().get(name));
		panel.add(label);
		JButton choose = new JButton(Messages.get("editor.choose"));
		choose.setEnabled(icons != null);
		choose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Window w = SwingUtilities.getWindowAncestor(NodeEditor.this);
				// The dialog needs a JFrame owner; when this panel is not in a frame, the main
				// window's default owner is used.
				JFrame owner = (w instanceof JFrame) ? (JFrame) w : MainWindow.getDefaultOwner();
				ChooserDialog dialog = new ChooserDialog(owner, icons);
				dialog.showModal();
				// Only a confirmed, non-null selection is set.
				if (!dialog.isCancelled() && dialog.getSelected() != null) change(p, dialog.getSelected());
			}
		});
		panel.add(choose);
		return panel;
	}

	/**
	 * The icon set an icon parameter names in its options ("sections" or "components"); without
	 * one, sections for sectionId.* nodes and components for the rest.
	 */
	private static String iconSetName(Parameter p) {
		List options = p.getOptions();
		// A single option is taken as the set's name; no options or several fall back to the node
		// type.
		if (options != null && options.size() == 1) return String.valueOf(options.get(0));
		return p.getNode().getTypeId().startsWith("sectionId.") ? "sections" : "components";
	}

	/** One row per scene object: included in the scene or not, and its initial value. */
	private JComponent createSceneEditor(final ParameterScene p) {
		Object objects = controller.getProjectModel().getVariable("sceneObjs");
		// A missing or non-list variable gives no names, so every row is labelled "#" plus its
		// object instance index.
		final List sceneObjs = (objects instanceof List) ? (List) objects : new ArrayList();
		JTable table = new JTable(new AbstractTableModel() {
			public int getRowCount() {
				// The row count is read from the scene parameter on each call.
				return p.getSize();
			}

			public int getColumnCount() {
				return 3;
			}

			public String getColumnName(int column) {
				return Messages.get(column == 0 ? "editor.scene.object"
						: column == 1 ? "editor.scene.included" : "editor.scene.initial");
			}

			public Class getColumnClass(int column) {
				return column == 1 ? Boolean.class : String.class;
			}

			public boolean isCellEditable(int row, int column) {
				// The object name column is read-only.
				return column > 0;
			}

			public Object getValueAt(int row, int column) {
				if (column == 0)
					return row < sceneObjs.size() ? String.valueOf(sceneObjs.get(row)) : "#" + p.getObjInstanceIndex(row);
				if (column == 1) return Boolean.valueOf(p.isIncludedInScene(row));
				return String.valueOf(p.getInitialValue(row));
			}

			public void setValueAt(Object value, int row, int column) {
				// Cell edits go straight to the scene parameter, not through change, so they queue
				// no rebuild.
				if (column == 1) p.setIncludedInScene(row, Boolean.TRUE.equals(value));
				else p.setInitialValue(row, String.valueOf(value));
			}
		});
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(300,
				table.getTableHeader().getPreferredSize().height + table.getRowHeight() * Math.min(8, Math.max(1, p.getSize())) + 4));
		return scroll;
	}

	/** Size, one check box per KNX flag, and the linked addresses (the first one sends). */
	private void buildDatapoint(DefaultFormBuilder builder, final DatapointNode dp) {
		builder.append(Messages.get("editor.datapoint.size"),
				new JLabel(dp.getSize() == null ? "" : dp.getSize().getCode()));
		JPanel flags = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		String flagString = dp.getFlagString();
		for (FlagType flag : FlagType.all()) {
			final String symbol = flag.symbol;
			// A flag's box is checked when its symbol occurs anywhere in the flag string.
			final JCheckBox box = new JCheckBox(symbol, flagString.indexOf(symbol) >= 0);
			box.setToolTipText(Messages.get(flag.key));
			box.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String s = dp.getFlagString();
					// Checking appends the symbol to the end of the flags; unchecking removes
					// every occurrence of it.
					dp.setFlagString(box.isSelected() ? s + symbol : s.replace(symbol, ""));
					// Flag edits go to the datapoint directly, not through change, so they
					// schedule the rebuild themselves.
					scheduleRebuild();
				}
			});
			flags.add(box);
		}
		builder.append(Messages.get("editor.datapoint.flags"), flags);
		builder.appendSeparator(Messages.get("editor.datapoint.addresses"));
		List entries = dp.getEntries();
		for (int i = 0; i < entries.size(); i++) {
			final AddressNode address = (AddressNode) entries.get(i);
			// The captured index is the entry's position when the rows were built.
			final int index = i;
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			JButton remove = new JButton(Messages.get("editor.remove"));
			remove.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					address.removeFrom(dp);
					scheduleRebuild();
				}
			});
			buttons.add(remove);
			JButton first = new JButton(Messages.get("editor.makeFirst"));
			// The entry that is already first cannot be moved to the front.
			first.setEnabled(i > 0);
			first.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dp.moveToFront(index);
					dp.refreshDisplay();
					scheduleRebuild();
				}
			});
			buttons.add(first);
			// Each row is labelled with the address as its level formats it, then two spaces and
			// its name.
			builder.append(address.getLevel().format(address) + "  " + address.getName(), buttons);
		}
	}

	/** The address, its name and size, and the datapoints linked to it with their nodes. */
	private void buildAddress(DefaultFormBuilder builder, AddressNode address) {
		builder.append(Messages.get("editor.address.address"), new JLabel(address.getLevel().format(address)));
		builder.append(Messages.get("editor.address.name"), new JLabel(address.getName()));
		List datapoints = address.getDatapoints();
		builder.append(Messages.get("editor.datapoint.size"),
				new JLabel(address.getDataSize() == null ? "" : address.getDataSize().getCode()));
		builder.appendSeparator(Messages.get("editor.address.datapoints"));
		for (Object o : datapoints) {
			DatapointNode dp = (DatapointNode) o;
			// Each datapoint row is labelled with its parent node, or left blank when it has none.
			Object parent = dp.getParent();
			builder.append(parent == null ? "" : parent.toString(), new JLabel(dp.toString()));
		}
	}

	/** A choice's option labels from the bundle, else the option value itself. */
	private static final class OptionRenderer extends DefaultListCellRenderer {
		private Parameter p;

		OptionRenderer(Parameter p) {
			this.p = p;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Only the displayed text changes; the combo's items stay the raw option values.
			return super.getListCellRendererComponent(list, optionLabel(p, value), index, isSelected, cellHasFocus);
		}
	}

	private static String optionLabel(Parameter p, Object value) {
		if (value == null) return "";
		// Two keys are tried in turn: for node type T, id "mode" and value "auto", first
		// "T.mode.auto", then "mode.auto".
		String key = p.getNode().getTypeId() + "." + p.getId() + "." + value;
		String label = Messages.get(key);
		// A label equal to its key is treated as having no entry.
		if (!label.equals(key)) return label;
		key = p.getId() + "." + value;
		label = Messages.get(key);
		return label.equals(key) ? value.toString() : label;
	}

	private boolean concerns(TreeModelEvent e) {
		if (node == null) return false;
		Object[] children = e.getChildren();
		// An event without children is taken to refer to the node at the end of its path;
		// otherwise the shown node must be one of the changed children.
		if (children == null)
			return e.getTreePath() != null && e.getTreePath().getLastPathComponent() == node;
		for (int i = 0; i < children.length; i++)
			if (children[i] == node) return true;
		return false;
	}

	public void treeNodesChanged(TreeModelEvent e) {
		if (concerns(e)) scheduleRebuild();
	}

	public void treeNodesInserted(TreeModelEvent e) {
		// Only children added directly under the shown node rebuild it; events elsewhere are
		// ignored.
		if (e.getTreePath() != null && e.getTreePath().getLastPathComponent() == node) scheduleRebuild();
	}

	public void treeNodesRemoved(TreeModelEvent e) {
		if (e.getTreePath() != null && e.getTreePath().getLastPathComponent() == node) scheduleRebuild();
	}

	public void treeStructureChanged(TreeModelEvent e) {
		// A structure change at the node or at any ancestor rebuilds; the rebuildPending flag
		// keeps several matches down to one rebuild.
		if (node != null && e.getTreePath() != null) {
			Object[] path = e.getTreePath().getPath();
			for (int i = 0; i < path.length; i++)
				if (path[i] == node) scheduleRebuild();
		}
	}
}
