/*
 * Shows a three-column table of project resource usage (item, count and limit) and a footer with
 * the minimum firmware version. Construction only builds the table and the panels. refresh reloads
 * every row from the ProjectController's model and then shows the dialog. There is one row per
 * itemSections pair, plus a final row for project size in KB.
 */
package app.ui;

import app.config.AppConfig;
import app.config.ProjectController;
import app.project.KnxVersion;
import app.project.ObjectCounts;
import app.project.ProjectModel;
import app.i18n.Messages;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public final class ResourceMonitorDialog extends BaseDialog {
	
	/**
	 * Static, so a single renderer instance is shared by every dialog of this class.
	 */
	private static DefaultTableCellRenderer renderer = new CenteredCellRenderer();
	/**
	 * Each pair holds the message key for the row label and the section id passed to ObjectCounts
	 * for that row's count and limit.
	 */
	private static final String[][] itemSections = new String[][] {
		{ "resourcemon.item.maps", "sectionId.map" },
		{ "resourcemon.item.zones", "sectionId.zone" },
		{ "resourcemon.item.pages", "sectionId.page" },
		{ "resourcemon.item.scenes", "sectionId.scene" },
		{ "resourcemon.item.sceneObjs", "sectionId.sceneObj" },
		{ "resourcemon.item.timers", "sectionId.timerChannel" },
		{ "resourcemon.item.alarms", "sectionId.alarm" },
		{ "resourcemon.item.psimObjs", "sectionId.psimObj" },
		{ "resourcemon.item.logic", "sectionId.logic" },
		{ "resourcemon.item.emailNotifications", "sectionId.emailNotification" },
		{ "resourcemon.item.gsmActions", "sectionId.gsmAction" },
		{ "resourcemon.item.gsmNotifications", "sectionId.gsmNotification" },
		{ "resourcemon.item.doorStations", "sectionId.doorStation" },
		{ "resourcemon.item.cameras", "sectionId.camera" },
		{ "resourcemon.item.sharedVarObjs", "sectionId.sharedVarObj" }
	};
	
	private JTable resourceTable;
	private JLabel footerLabel;
	private DefaultTableModel tableModel;
	private ProjectController project;

	public ResourceMonitorDialog(ProjectController project, JFrame owner) {
		super(owner, Messages.get("resourcemon.title"));
		this.project = project;
		tableModel = new ResourceTableModel(this);
		tableModel.addColumn(Messages.get("resourcemon.col.item"));
		tableModel.addColumn(Messages.get("resourcemon.col.count"));
		tableModel.addColumn(Messages.get("resourcemon.col.limit"));
		// Table
		resourceTable = new JTable(tableModel);
		resourceTable.setRowHeight(resourceTable.getRowHeight() + 2);
		resourceTable.getTableHeader().setReorderingAllowed(false);
		resourceTable.setDefaultRenderer(Object.class, renderer);
		TableColumnModel tcm = resourceTable.getColumnModel();
		tcm.getColumn(0).setPreferredWidth(160);
		tcm.getColumn(1).setPreferredWidth(50);
		tcm.getColumn(2).setPreferredWidth(50);
		footerLabel = new JLabel();
		// Table panel
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		tablePanel.setBorder(BorderFactory.
				createCompoundBorder(
						BorderFactory.createEmptyBorder(4, 4, 4, 4),
						BorderFactory.createEtchedBorder()));
		// The header is added by hand because the table is not inside a scroll pane, which would
		// otherwise place it.
		tablePanel.add(resourceTable.getTableHeader(), BorderLayout.NORTH);
		tablePanel.add(resourceTable, BorderLayout.CENTER);
		// Main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(tablePanel, BorderLayout.CENTER);
		mainPanel.add(footerLabel, BorderLayout.SOUTH);
		footerLabel.setBorder(BorderFactory.createEmptyBorder(0, 7, 4, 7));
		bindEscapeKey();
		getContentPane().add(mainPanel);
	}
	
	public final void refresh() {
		// Clears the old rows so that repeated calls rebuild the table instead of appending to it.
		tableModel.setRowCount(0);
		ProjectModel model = project.getProjectModel();
		ObjectCounts counts = model.getObjectCounts();
		boolean sharedVarsEnabled = AppConfig.isSet("features.sharedVars");
		// i is the index of the next row added. It advances only for rows actually added, so a
		// skipped shared-variable row leaves no gap.
		int i = 0;
		for(String[] section : itemSections) {
			// The shared-variable row appears only when AppConfig reports features.sharedVars as
			// set; AboutDialog's feature lines can write that property.
			if(!sharedVarsEnabled && section[1].equals("sectionId.sharedVarObj"))
				continue;
			tableModel.addRow(new Object[] {Messages.get(section[0]), null, null});
			int maxCount = counts.limitOf(section[1]);
			int count = counts.countOf(section[1]);
			tableModel.setValueAt(count, i, 1);
			tableModel.setValueAt(maxCount, i, 2);
			i++;
		}
		tableModel.addRow(new Object[] {Messages.get("resourcemon.item.projectSize"), null, null});
		int projectSize = ProjectController.getConfigSize();
		if(projectSize == -1)
			projectSize = 0;
		// Converts bytes to KB, rounding up: 1025 bytes gives (1025 + 1023) / 1024 = 2, and 0
		// gives 0.
		tableModel.setValueAt((projectSize + 1023)/1024, i, 1);
		tableModel.setValueAt(model.getPlatform().getMaxSizeKb(), i, 2);
		KnxVersion minFirmware = model.getRequiredVersion();
		footerLabel.setText(Messages.get("resourcemon.minFirmware") + ": " + minFirmware.getXmlVersion());
		pack();
		setLocationRelativeTo(getOwner());
		// The dialog is modal, so this call blocks until it is closed.
		setVisible(true);
	}
	
}
