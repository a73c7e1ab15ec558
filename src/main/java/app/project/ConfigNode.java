package app.project;

import com.jalrerio.knxview.config.model.params.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import app.config.ProjectController;
import app.expression.AddressTree;
import app.expression.EvalContext;
import app.i18n.Messages;
import app.model.NodeTemplate;

/**
 * A node of the project tree built from its template: its parameters with their defaults, its
 * fixed sub-sections and its datapoints, and the children a list section holds. A fixed child whose
 * condition is false is kept out of the tree, with its links.
 */
public class ConfigNode implements MutableTreeNode, Iterable<Parameter> {

	// The fixed children of one sub-section or datapoint of the template.
	private static final class Slot {
		NodeTemplate.ChildDef def;
		int order;
		Parameter repeat;
		List instances = new ArrayList();
		List conditions = new ArrayList();
	}

	private NodeTemplate template;
	private ConfigNode parent;
	private List childList = new ArrayList();
	private Map params = new LinkedHashMap();
	private List slots = new ArrayList();
	// The node whose fixed child this is, whose variables this node's expressions also read.
	private ConfigNode owner;
	private int order;
	private String instanceId;
	private String name;
	// The number the node had when it left its parent.
	private int lastNumber;
	private boolean refreshing;
	private VariableStore variables;

	public ConfigNode(NodeTemplate template) {
		this.template = template;
		this.variables = new VariableStore(this);
		if (template == null) {
			return;
		}
		for (Iterator it = template.getParams().iterator(); it.hasNext();) {
			NodeTemplate.ParamDef def = (NodeTemplate.ParamDef) it.next();
			params.put(def.id, Parameter.create(this, def));
		}
		for (Iterator it = template.getChildDefs().iterator(); it.hasNext();) {
			Slot slot = new Slot();
			slot.def = (NodeTemplate.ChildDef) it.next();
			slot.order = slots.size();
			if (slot.def.repeat != null) {
				slot.repeat = new Parameter(this, this);
			}
			slots.add(slot);
		}
		refreshChildren();
	}

	/* Template and parameters */

	public String getTypeId() {
		return template == null ? null : template.getTypeId();
	}

	// The template of the children a list section holds.
	public NodeTemplate getTemplate() {
		return template == null ? null : template.getListTemplate();
	}

	// The node's own template.
	public NodeTemplate getNodeTemplate() {
		return template;
	}

	public boolean isList() {
		return template != null && template.getListType() != null;
	}

	public Parameter getParameter(String k) {
		return (Parameter) params.get(k);
	}

	// The parameter's value, null when the node has no such parameter.
	public Object getValue(String k) {
		Parameter p = getParameter(k);
		return p == null ? null : p.getValue();
	}

	// Sets a parameter and updates its dependants, firing no event.
	public void setValue(String k, Object v) {
		Parameter p = getParameter(k);
		if (p == null) {
			throw new IllegalArgumentException("No parameter " + k + " in " + getTypeId());
		}
		p.setValue(v, true, false);
	}

	public Iterator<Parameter> iterator() {
		return params.values().iterator();
	}

	/* Variables */

	// Binds param to a variable: a parameter of this node, else of its owner, else a free one.
	public void bindVariable(String name, Parameter param, String key) {
		if (params.containsKey(name) || owner == null) {
			variables.addBinding(name, param, key);
		} else {
			owner.bindVariable(name, param, key);
		}
	}

	public Object getVariable(String name) {
		Parameter p = getParameter(name);
		if (p != null) {
			return p.getValue();
		}
		return owner != null ? owner.getVariable(name) : variables.getValue(name);
	}

	// Re-evaluates what depends on the named variable of this node.
	public void variableChanged(String name) {
		variables.notifyChanged(name);
	}

	/* Fixed children */

	/**
	 * Puts each fixed child in the tree while its condition holds and its instance is within the
	 * repeat count, and takes the others out, keeping them.
	 */
	public void refreshChildren() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		try {
			DefaultTreeModel model = null;
			boolean modelKnown = false;
			int index = 0;
			for (Iterator it = slots.iterator(); it.hasNext();) {
				Slot slot = (Slot) it.next();
				int count = 1;
				if (slot.repeat != null) {
					count = toCount(slot.def.repeat.evaluate(new EvalContext(slot.repeat, "repeat")));
				}
				while (slot.instances.size() < count) {
					createChild(slot);
				}
				for (int i = 0; i < slot.instances.size(); i++) {
					ConfigNode child = (ConfigNode) slot.instances.get(i);
					Parameter condition = (Parameter) slot.conditions.get(i);
					boolean show = i < count && (condition == null || AddressTree.toBoolean(
							slot.def.visible.evaluate(new EvalContext(condition, Parameter.VISIBLE))));
					int at = childList.indexOf(child);
					if (show != at >= 0 && !modelKnown) {
						model = getLiveModel();
						modelKnown = true;
					}
					if (show && at < 0) {
						at = Math.min(index, childList.size());
						if (model != null) {
							model.insertNodeInto(child, this, at);
						} else {
							insert(child, at);
						}
					} else if (!show && at >= 0) {
						if (model != null) {
							model.removeNodeFromParent(child);
						} else {
							remove(at);
						}
						at = -1;
					}
					if (at >= 0) {
						index = at + 1;
					}
				}
			}
		} finally {
			refreshing = false;
		}
	}

	private void createChild(Slot slot) {
		ConfigNode child = slot.def.datapoint ? new DatapointNode(slot.def.template) : new ConfigNode(slot.def.template);
		child.owner = this;
		child.order = slot.order;
		if (slot.repeat != null) {
			child.instanceId = String.valueOf(slot.instances.size() + 1);
		}
		// A datapoint's condition is its own, so $instanceId is its instance; a section's is its owner's.
		Parameter condition = null;
		if (slot.def.visible != null) {
			condition = new Parameter(slot.def.datapoint ? child : this, this);
		}
		slot.instances.add(child);
		slot.conditions.add(condition);
	}

	private static int toCount(Object value) {
		try {
			return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(String.valueOf(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Every child, in the tree or not.
	private List allChildren() {
		List all = new ArrayList(childList);
		for (Iterator it = slots.iterator(); it.hasNext();) {
			for (Iterator c = ((Slot) it.next()).instances.iterator(); c.hasNext();) {
				Object child = c.next();
				if (!all.contains(child)) {
					all.add(child);
				}
			}
		}
		return all;
	}

	// The sub-sections by type id, shown or not.
	public Map<String, ConfigNode> getSectionMap() {
		Map<String, ConfigNode> map = new LinkedHashMap<String, ConfigNode>();
		for (Iterator it = allChildren().iterator(); it.hasNext();) {
			ConfigNode child = (ConfigNode) it.next();
			if (!(child instanceof DatapointNode) && !map.containsKey(child.getTypeId())) {
				map.put(child.getTypeId(), child);
			}
		}
		return map;
	}

	// The datapoint with the id that is in the tree, or null.
	public DatapointNode getDatapoint(String id) {
		List list = getDatapointList(id);
		return list.isEmpty() ? null : (DatapointNode) list.get(0);
	}

	// Every instance of the datapoint that is in the tree.
	public List getDatapointList(String id) {
		List list = new ArrayList();
		for (Iterator it = childList.iterator(); it.hasNext();) {
			Object child = it.next();
			if (child instanceof DatapointNode && id.equals(((DatapointNode) child).getTypeId())) {
				list.add(child);
			}
		}
		return list;
	}

	// The datapoints in the tree by id.
	public Map getDatapointMap() {
		Map map = new LinkedHashMap();
		for (Iterator it = childList.iterator(); it.hasNext();) {
			Object child = it.next();
			if (child instanceof DatapointNode && !map.containsKey(((DatapointNode) child).getTypeId())) {
				map.put(((DatapointNode) child).getTypeId(), child);
			}
		}
		return map;
	}

	/* Numbering and names */

	// The 1-based position among the parent's list children; 0 for a node never in a list.
	public int getNumber() {
		if (parent == null) {
			return lastNumber;
		}
		int number = 1;
		for (Iterator it = parent.childList.iterator(); it.hasNext();) {
			ConfigNode sibling = (ConfigNode) it.next();
			if (sibling == this) {
				return number;
			}
			if (sibling.owner != parent) {
				number++;
			}
		}
		return 0;
	}

	// The instance of a repeated datapoint, else the number.
	public String getInstanceId() {
		return instanceId != null ? instanceId : String.valueOf(getNumber());
	}

	// A sub-section or datapoint its owner's template made, not a child added later.
	public boolean isFixed() {
		return owner != null;
	}

	// The position of a fixed child in its owner's template.
	public int getOrder() {
		return order;
	}

	// The name set on the node, else its name parameter, else its type's label with its instance or number.
	public String getName() {
		if (name != null) {
			return name;
		}
		Object value = getValue("name");
		if (value instanceof String && ((String) value).length() > 0) {
			return (String) value;
		}
		String label = Messages.get(getTypeId());
		if (instanceId != null) {
			return label + " " + instanceId;
		}
		return (parent != null && parent.isList() && !isFixed()) ? label + " " + getNumber() : label;
	}

	public void setName(String name) {
		this.name = name;
		refreshDisplay();
	}

	public String toString() {
		return getName();
	}

	/* Display */

	// The tree model that shows this node, or null.
	protected DefaultTreeModel getLiveModel() {
		ConfigNode top = this;
		while (top.parent != null) {
			top = top.parent;
		}
		DefaultTreeModel model = ProjectController.getInstance().getProjectModel().getTreeModel();
		return (model != null && model.getRoot() == top) ? model : null;
	}

	// Tells the tree that the node changed.
	public void refreshDisplay() {
		DefaultTreeModel model = getLiveModel();
		if (model != null) {
			model.nodeChanged(this);
		}
	}

	public void refreshNode() {
		refreshDisplay();
	}

	/* Removal */

	// Undoes every link in the subtree.
	public void detach() {
		detachChildren();
	}

	public void detachChildren() {
		for (Iterator it = allChildren().iterator(); it.hasNext();) {
			((ConfigNode) it.next()).detach();
		}
	}

	// Removes the list children through the project model.
	public void clearChildren() {
		for (int i = childList.size() - 1; i >= 0; i--) {
			ConfigNode child = (ConfigNode) childList.get(i);
			if (child.owner != this) {
				removeNode(child);
			}
		}
	}

	// Removes a child through the project model.
	public void removeNode(ConfigNode child) {
		ProjectController.getInstance().getProjectModel().removeNode(child);
	}

	/* MutableTreeNode */

	public void insert(MutableTreeNode child, int index) {
		ConfigNode node = (ConfigNode) child;
		if (node.parent != null) {
			node.parent.remove(node);
		}
		childList.add(index, node);
		node.parent = this;
	}

	public void add(MutableTreeNode child) {
		insert(child, getChildCount() - (child.getParent() == this ? 1 : 0));
	}

	public void remove(int index) {
		ConfigNode node = (ConfigNode) childList.get(index);
		node.lastNumber = node.getNumber();
		childList.remove(index);
		node.parent = null;
		// A fixed child that someone else removes is gone for good.
		if (node.owner == this && !refreshing) {
			for (Iterator it = slots.iterator(); it.hasNext();) {
				Slot slot = (Slot) it.next();
				int i = slot.instances.indexOf(node);
				if (i >= 0) {
					slot.instances.remove(i);
					slot.conditions.remove(i);
				}
			}
		}
	}

	public void remove(MutableTreeNode node) {
		int index = getIndex(node);
		if (index >= 0) {
			remove(index);
		}
	}

	public void removeFromParent() {
		if (parent != null) {
			parent.remove(this);
		}
	}

	public void setParent(MutableTreeNode newParent) {
		parent = (ConfigNode) newParent;
	}

	// A node shows its name; it keeps no user object.
	public void setUserObject(Object object) {
	}

	public ConfigNode getChildAt(int index) {
		return (ConfigNode) childList.get(index);
	}

	public int getChildCount() {
		return childList.size();
	}

	public ConfigNode getParent() {
		return parent;
	}

	public int getIndex(TreeNode node) {
		for (int i = 0; i < childList.size(); i++) {
			if (childList.get(i) == node) {
				return i;
			}
		}
		return -1;
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean isLeaf() {
		return childList.isEmpty() && !isList();
	}

	public Enumeration children() {
		return Collections.enumeration(new ArrayList(childList));
	}

	public ConfigNode getFirstChild() {
		if (childList.isEmpty()) {
			throw new NoSuchElementException("node has no children");
		}
		return (ConfigNode) childList.get(0);
	}

	// This node and its subtree, parents before children.
	public Enumeration preorderEnumeration() {
		List list = new ArrayList();
		addPreorder(list);
		return Collections.enumeration(list);
	}

	private void addPreorder(List list) {
		list.add(this);
		for (Iterator it = childList.iterator(); it.hasNext();) {
			((ConfigNode) it.next()).addPreorder(list);
		}
	}
}
