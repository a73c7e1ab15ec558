package app.project;

import java.util.Comparator;

/**
 * Orders the area targets: the "none" entry, then the maps, then the zones, each by number. A node
 * that just left the tree keeps its number and goes before a node now holding the same number,
 * so the set can still find it.
 */
public class TargetComparator implements Comparator {

	public TargetComparator(ProjectModel model) {
	}

	private static int rank(ConfigNode node) {
		String typeId = node.getTypeId();
		if ("entityType.none".equals(typeId)) {
			return 0;
		}
		return "sectionId.map".equals(typeId) ? 1 : 2;
	}

	public int compare(Object o1, Object o2) {
		ConfigNode a = (ConfigNode) o1;
		ConfigNode b = (ConfigNode) o2;
		if (a == b) {
			return 0;
		}
		int result = rank(a) - rank(b);
		if (result == 0) {
			result = a.getNumber() - b.getNumber();
		}
		if (result == 0) {
			result = (a.getParent() == null ? 0 : 1) - (b.getParent() == null ? 0 : 1);
		}
		if (result == 0) {
			result = Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
		}
		return result;
	}
}
