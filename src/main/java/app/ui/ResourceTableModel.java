package app.ui;

import javax.swing.table.DefaultTableModel;

/**
 * The resource monitor's table: rows are filled by the dialog and never edited.
 */
final class ResourceTableModel extends DefaultTableModel {

	ResourceTableModel(ResourceMonitorDialog dialog) {
		super();
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		return false;
	}

}
