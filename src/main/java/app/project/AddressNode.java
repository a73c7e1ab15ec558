package app.project;

import com.jalrerio.knxview.config.model.params.EntryHolder;
import com.jalrerio.knxview.config.model.params.Linkable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import app.expression.AddressTree;
import app.model.NodeTemplate;

/**
 * A node of the address tree: a group of its level with its value at that level and its label,
 * and the datapoints linked to it.
 */
public class AddressNode extends ConfigNode implements Linkable, EntryHolder {

	private AddressTree tree;
	private AddressLevel level;
	private int value;
	private List datapoints = new ArrayList(1);

	public AddressNode(AddressTree tree, AddressLevel level, NodeTemplate template, String name, int value) {
		super(template);
		this.tree = tree;
		this.level = level;
		this.value = value;
		setName(name);
	}

	public AddressLevel getLevel() {
		return level;
	}

	// The number at its own level (-1 for the groups without bits).
	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
		refreshDisplay();
	}

	// The whole address: the values of the node and its ancestors at their bits, 0 for a group.
	public int getAddress() {
		int address = 0;
		for (AddressNode node = this; node != null && node.level.hasBits(); node = node.getParent()) {
			address |= node.value << node.level.getShift();
		}
		return address;
	}

	public AddressNode getParent() {
		return (AddressNode) super.getParent();
	}

	// The child with the value, or null.
	public AddressNode findNode(int childValue) {
		for (Enumeration e = children(); e.hasMoreElements();) {
			AddressNode child = (AddressNode) e.nextElement();
			if (child.value == childValue) {
				return child;
			}
		}
		return null;
	}

	public boolean hasAddress(int childValue) {
		return findNode(childValue) != null;
	}

	/**
	 * True when giving this group the value 0 under a 0 group would make the reserved address 0/0/0:
	 * it holds a 0 address down to its external level.
	 */
	public boolean isReserved() {
		AddressNode zero = findNode(0);
		return zero != null && (zero.level.isExternal() || zero.isReserved());
	}

	// An internal address.
	public boolean isInput() {
		return level == AddressLevel.INTERNAL;
	}

	// The size of its linked datapoints, null if none.
	public DataSize getDataSize() {
		return datapoints.isEmpty() ? null : ((DatapointNode) datapoints.get(0)).getSize();
	}

	public List getDatapoints() {
		return datapoints;
	}

	public void addDatapoint(DatapointNode datapoint) {
		if (!datapoints.contains(datapoint)) {
			datapoints.add(datapoint);
		}
	}

	public void removeDatapoint(DatapointNode datapoint) {
		datapoints.remove(datapoint);
	}

	// Takes over the links of another node, at the same place in each datapoint's list.
	public void attachNode(AddressNode source) {
		for (Iterator it = source.datapoints.iterator(); it.hasNext();) {
			DatapointNode datapoint = (DatapointNode) it.next();
			List entries = datapoint.getEntries();
			entries.set(entries.indexOf(source), this);
			addDatapoint(datapoint);
		}
		source.datapoints.clear();
	}

	// Undoes the links of the node and its subtree.
	public void removeChildren() {
		detach();
	}

	public void detachChildren() {
		for (Iterator it = new ArrayList(datapoints).iterator(); it.hasNext();) {
			((DatapointNode) it.next()).removeFrom(this);
		}
		super.detachChildren();
	}

	/* EntryHolder */

	public List getEntries() {
		return datapoints;
	}

	public void removeFrom(Linkable child) {
		((DatapointNode) child).removeFrom(this);
		refreshDisplay();
	}

	public Class getChildClass() {
		return DatapointNode.class;
	}

	protected DefaultTreeModel getLiveModel() {
		if (tree == null || tree.getTreeModel() == null) {
			return null;
		}
		ConfigNode top = this;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		return tree.getTreeModel().getRoot() == top ? tree.getTreeModel() : null;
	}

	// The formatted address and the label.
	public String toString() {
		if (!level.hasBits() || getParent() == null) {
			return getName();
		}
		return level.format(this) + " " + getName();
	}
}
