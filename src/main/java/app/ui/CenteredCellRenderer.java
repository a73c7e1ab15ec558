/*
 * Table renderer that left-aligns the first column and centres the others.
 */
package app.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class CenteredCellRenderer extends DefaultTableCellRenderer {

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Ignore selection
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		setHorizontalAlignment((column == 0) ? LEFT : CENTER);
		return this;
	}

}
