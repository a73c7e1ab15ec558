package app.common;

import java.util.Map;

import javax.swing.Icon;

/**
 * An icon set for the chooser: icons by name, in the order shown, and the grid's column count.
 */
public final class ChooserData {

	private final Map entries;
	private final int columns;

	public ChooserData(Map entries, int columns) {
		this.entries = entries;
		this.columns = columns;
	}

	public Map<String, Icon> getEntries() {
		return entries;
	}

	public int getColumns() {
		return columns;
	}
}
