package app.project;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import app.config.ProjectController;
import app.model.NodeTemplate;
import app.platform.Platform;

/**
 * Counts the project's nodes per type id as they are added and removed, with each type's limit:
 * the platform's for zones, maps, cameras, door stations and shared variables, else the max that
 * model.xml gives the list holding the type.
 */
public class ObjectCounts {

	private Platform platform;
	private Map counts = new HashMap();

	public ObjectCounts(Platform platform) {
		this.platform = platform;
	}

	public void reset() {
		counts.clear();
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	// Counts the node and the children added into it, not the sections and datapoints it was made with.
	public void countAdded(ConfigNode node) {
		count(node, node.getParent(), 1);
	}

	public void countRemoved(ConfigNode parent, ConfigNode node) {
		count(node, parent, -1);
	}

	private void count(ConfigNode node, ConfigNode parent, int delta) {
		if (!node.isFixed()) {
			change(node.getTypeId(), delta);
			String group = groupOf(parent);
			if (group != null) {
				change(group, delta);
			}
		}
		for (Enumeration e = node.children(); e.hasMoreElements();) {
			count((ConfigNode) e.nextElement(), node, delta);
		}
	}

	// A section whose lists are counted together (the logic functions), from a list's node.
	private static String groupOf(ConfigNode list) {
		ConfigNode section = (list == null) ? null : list.getParent();
		if (section != null && "sectionId.logic".equals(section.getTypeId())) {
			return section.getTypeId();
		}
		return null;
	}

	private void change(String typeId, int delta) {
		counts.put(typeId, Integer.valueOf(countOf(typeId) + delta));
	}

	public int countOf(String typeId) {
		Integer count = (Integer) counts.get(typeId);
		return count == null ? 0 : count.intValue();
	}

	// The most nodes of the type the project may hold, -1 when nothing says.
	public int limitOf(String typeId) {
		if ("sectionId.zone".equals(typeId)) {
			return platform.getZonesMax();
		} else if ("sectionId.map".equals(typeId)) {
			return platform.getMapsMax();
		} else if ("sectionId.camera".equals(typeId)) {
			return platform.getCamerasMax();
		} else if ("sectionId.doorStation".equals(typeId)) {
			return platform.getDoorStationsMax();
		} else if ("sectionId.sharedVarObj".equals(typeId)) {
			return platform.getSharedVarsMax();
		}
		return modelMax(typeId);
	}

	// The max model.xml gives the type's node or the list section that holds the type.
	private static int modelMax(String typeId) {
		ConfigNode root = ProjectController.getInstance().getProjectModel().getRoot();
		if (root == null) {
			return -1;
		}
		for (Enumeration e = root.preorderEnumeration(); e.hasMoreElements();) {
			NodeTemplate template = ((ConfigNode) e.nextElement()).getNodeTemplate();
			if (template != null && template.getMax() >= 0
					&& (typeId.equals(template.getTypeId()) || typeId.equals(template.getListType()))) {
				return template.getMax();
			}
		}
		return -1;
	}
}
