/*
 * List entry with a label, id, category and description, sorted by primaryKey and then by
 * secondaryKey.
 */
package app.ui;

public final class SortableEntry implements Comparable {
	
	public String label;
	public String id;
	String primaryKey;
	String secondaryKey;
	String categoryId;
	String description;
	
	public SortableEntry(
			Object tag,
			String primaryKey,
			String secondaryKey,
			String categoryId,
			String id,
			String label,
			String description) {
		this.id = id;
		this.label = label;
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
		this.categoryId = categoryId;
		this.description = description;
	}

	@Override
	public final int compareTo(Object o) {
		SortableEntry e2 = (SortableEntry) o;
		SortableEntry e1 = this;
		int value = 0;
		// A key level is compared only when both entries have that key; otherwise the level counts
		// as equal, so keys ("a", null) and ("a", "b") compare as 0.
		if(e1.primaryKey != null && e2.primaryKey != null)
			value = e1.primaryKey.compareTo(e2.primaryKey);
		if(value == 0 && e1.secondaryKey != null && e2.secondaryKey != null)
			value = e1.secondaryKey.compareTo(e2.secondaryKey);
		return value;
	}
	
}
