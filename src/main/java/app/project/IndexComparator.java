package app.project;

import java.util.Comparator;

/**
 * Orders a published list as the tree does: the "none" entry first, then by number.
 */
public class IndexComparator implements Comparator {

	public IndexComparator(ProjectModel model) {
	}

	private static int number(ConfigNode node) {
		return "entityType.none".equals(node.getTypeId()) ? -1 : node.getNumber();
	}

	public int compare(Object o1, Object o2) {
		return number((ConfigNode) o1) - number((ConfigNode) o2);
	}
}
