/*
 * Keeps a Swing tree model of addresses under a root that holds two groups: an externals group
 * laid out in two or three levels, and an internals group. A map index from level-and-address keys
 * to nodes supports lookups. build must run before anything else, because it reads the level count
 * from configuration, creates the group nodes and fills the index. findByPath, findNode and
 * getOrCreateExternal check the index first and create any missing main, intermediate and external
 * nodes in value order, firing model events through addNode. setLevels rebuilds the externals
 * group in the other layout and persists the choice. Static helpers convert and compare values for
 * the expression nodes of this package.
 */
package app.expression;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

import app.config.AppConfig;
import app.i18n.Messages;
import app.model.ConfigModel;
import app.project.AddressExport;
import app.project.AddressLevel;
import app.project.AddressNode;

public class AddressTree {

	private AddressNode rootNode;
	private AddressNode levelsNode;
	private AddressNode internalsNode;
	private DefaultTreeModel treeModel;
	/**
	 * Maps a key made by nodeKey to the node it names; rebuildIndex refills it wholesale, while
	 * addNode and removeNode keep it current one node at a time.
	 */
	private Map nodeMap;
	private ConfigModel configModel;
	/**
	 * Is -1 until build runs and then 2 or 3; it decides which level kinds the lookups use and how
	 * addresses are split.
	 */
	private int levels;

	public AddressTree() {
	}

	public AddressTree(ConfigModel configModel) {
		this.levels = -1;
		this.configModel = configModel;
		this.nodeMap = new HashMap();
	}

	public void build() {
		// Alloc group nodes
		this.levels = "2".equals(AppConfig.getProperty("address.levels")) ? 2 : 3;
		this.rootNode = createGroupNode(AddressLevel.ROOT, null, -1);
		this.levelsNode = createGroupNode(this.levels == 2 ? AddressLevel.EXTERNALS2 : AddressLevel.EXTERNALS3, null,
				-1);
		this.internalsNode = createGroupNode(AddressLevel.INTERNALS, null, -1);

		// Add root entries
		this.rootNode.add(this.levelsNode);
		this.rootNode.add(this.internalsNode);

		// Init model
		this.treeModel = new DefaultTreeModel(this.rootNode);
		this.rebuildIndex();
	}

	public boolean hasContent() {
		return this.levelsNode.getChildCount() != 0 || this.internalsNode.getChildCount() != 0;
	}

	public void rebuildIndex() {
		this.nodeMap.clear();
		// A preorder walk registers every node, including the root and the group nodes.
		final Enumeration en = this.rootNode.preorderEnumeration();
		while (en.hasMoreElements()) {
			this.register((AddressNode) en.nextElement());
		}
	}

	public int getLevels() {
		return this.levels;
	}

	public void setLevels(int levels) {
		// Values other than 2 or 3, and the current count, return without change; the copy is
		// built with addChildNode, which fires no model events, so a single nodeStructureChanged
		// at the end refreshes views.
		if (this.levels == levels) {
			return;
		}
		AddressNode newLevelsNode;
		String property;
		switch (levels) {
		default:
			return;
		case 2: {
			newLevelsNode = this.createGroupNode(AddressLevel.EXTERNALS2, null, -1);
			final Enumeration main = this.levelsNode.children();
			while (main.hasMoreElements()) {
				final AddressNode src3Main = (AddressNode) main.nextElement();
				final AddressNode dst2Main = this.addChildNode(newLevelsNode, src3Main.getName(), src3Main.getValue());
				final Enumeration middle = src3Main.children();
				while (middle.hasMoreElements()) {
					final AddressNode src3Middle = (AddressNode) middle.nextElement();
					// Going from three levels to two, each intermediate value is shifted left by
					// the external bit width and ORed into each external value, so with width w,
					// intermediate 2 and external 5 become (2 << w) | 5, and intermediate nodes
					// disappear.
					final int intermediate = src3Middle.getValue() << AddressLevel.EXTERNAL3.getBitWidth();
					final Enumeration external = src3Middle.children();
					while (external.hasMoreElements()) {
						final AddressNode src3External = (AddressNode) external.nextElement();
						final AddressNode dst2External = this.addChildNode(dst2Main, src3External.getName(),
								src3External.getValue() | intermediate);
						dst2External.attachNode(src3External);
					}
				}
			}
			property = "2";
			break;
		}
		case 3: {
			newLevelsNode = this.createGroupNode(AddressLevel.EXTERNALS3, null, -1);
			final Enumeration main = this.levelsNode.children();
			while (main.hasMoreElements()) {
				final AddressNode src2Main = (AddressNode) main.nextElement();
				final AddressNode dst3Main = this.addChildNode(newLevelsNode, src2Main.getName(), src2Main.getValue());
				final Enumeration external = src2Main.children();
				while (external.hasMoreElements()) {
					final AddressNode src2External = (AddressNode) external.nextElement();
					// Going from two levels to three, each external value is split into
					// intermediate and external bits; an intermediate node is created only when
					// findNode on the main node misses, and its name is null so it gets the
					// default group label.
					final int middle = AddressLevel.INTERMEDIATE3.extractBits(src2External.getValue());
					AddressNode dst3Middle = dst3Main.findNode(middle);
					if (dst3Middle == null) {
						dst3Middle = this.addChildNode(dst3Main, null, middle);
					}
					final AddressNode dst3External = this.addChildNode(dst3Middle, src2External.getName(),
							AddressLevel.EXTERNAL3.extractBits(src2External.getValue()));
					dst3External.attachNode(src2External);
				}
			}
			property = "3";
			break;
		}
		}
		// Remove the old levels node
		this.rootNode.remove(this.levelsNode);
		this.levelsNode.removeChildren();

		// Attach new levels node
		this.levelsNode = newLevelsNode;
		this.rootNode.insert(this.levelsNode, 0);
		this.levels = levels;

		// Save into configuration and rebuild index
		AppConfig.setProperty("address.levels", property);
		this.rebuildIndex();

		this.treeModel.nodeStructureChanged(this.rootNode);
	}

	public DefaultTreeModel getTreeModel() {
		return this.treeModel;
	}

	public void clearChildren() {
		// Remove every child of the top-level group nodes
		final Enumeration top = this.rootNode.children();
		while (top.hasMoreElements()) {
			final AddressNode main = (AddressNode) top.nextElement();
			// Always takes the first child because each removal shifts the rest down; the group
			// nodes directly under the root stay.
			while (main.getChildCount() > 0) {
				final AddressNode middle = (AddressNode) main.getFirstChild();
				this.removeNode(middle);
			}
		}
	}

	/**
	 * The new node's level is getParentLevel of the parent's level; insertNodeInto fires the model
	 * event and register makes the node findable, neither of which addChildNode does.
	 */
	public AddressNode addNode(AddressNode parent, String name, int value) {
		final AddressLevel levelType = parent.getLevel().getParentLevel();
		final AddressNode node = this.createGroupNode(levelType, name, value);
		final int insertIndex = findInsertIndex(parent, node);
		this.treeModel.insertNodeInto(node, parent, insertIndex);
		this.register(node);
		return node;
	}

	/**
	 * Used only inside setLevels, where rebuildIndex and nodeStructureChanged follow the whole
	 * rebuild.
	 */
	private AddressNode addChildNode(AddressNode parent, String name, int value) {
		final AddressLevel levelType = parent.getLevel().getParentLevel();
		final AddressNode node = this.createGroupNode(levelType, name, value);
		final int insertIndex = findInsertIndex(parent, node);
		parent.insert(node, insertIndex);
		return node;
	}

	private AddressNode createGroupNode(AddressLevel levelType, String displayName, int groupValue) {
		final String typeKey = "group." + levelType.getLabel();
		// A null display name falls back to the localized text for "group." plus the level label,
		// and the same key selects the template.
		final String label = displayName != null ? displayName : Messages.get(typeKey);
		return new AddressNode(this, levelType, this.configModel.lookupTemplate(typeKey), label, groupValue);
	}

	/**
	 * Returns the position after every child whose value is not greater, which keeps children
	 * sorted and puts equal values after existing ones; for child values 1, 3, 5 and a new value 3
	 * the index is 2.
	 */
	private static int findInsertIndex(AddressNode parent, AddressNode child) {
		int index = 0;
		final int parentCount = parent.getChildCount();
		for (int i = 0; i < parentCount; i++) {
			final AddressNode top = (AddressNode) parent.getChildAt(i);
			if (child.getValue() < top.getValue()) {
				break;
			}
			index++;
		}
		return index;
	}

	private AddressNode getOrCreateMain(String mainName, int mainValue) {
		// Main nodes are looked up with middle and external set to 0; on a miss the node is
		// created under the externals group.
		AddressNode mainNode = this.findCached(this.levels == 3 ? AddressLevel.MAIN3 : AddressLevel.MAIN2, mainValue, 0, 0);
		if (mainNode == null) {
			mainNode = this.addNode(this.levelsNode, mainName, mainValue);
		}
		return mainNode;
	}

	private AddressNode getOrCreateIntermediate(String mainName, int mainValue, String intermediateName, int intermediateValue) {
		final AddressNode parentNode = this.getOrCreateMain(mainName, mainValue);
		// Intermediates exist only in the three-level layout, so this lookup always uses that
		// level kind.
		AddressNode middleNode = this.findCached(AddressLevel.INTERMEDIATE3, mainValue, intermediateValue, 0);
		if (middleNode == null) {
			middleNode = this.addNode(parentNode, intermediateName, intermediateValue);
		}
		return middleNode;
	}

	public AddressNode findNode(int address) {
		int mainValue;
		int middleValue;
		int externalValue;

		// Splits a packed address into per-level values with the current layout's bits; two levels
		// use 0 for the intermediate, and any missing node is created with null names, so it gets
		// default labels.
		if (this.levels == 3) {
			mainValue = AddressLevel.MAIN3.extractBits(address);
			middleValue = AddressLevel.INTERMEDIATE3.extractBits(address);
			externalValue = AddressLevel.EXTERNAL3.extractBits(address);
		} else {
			mainValue = AddressLevel.MAIN2.extractBits(address);
			middleValue = 0;
			externalValue = AddressLevel.EXTERNAL2.extractBits(address);
		}
		return this.getOrCreateExternal(null, mainValue, null, middleValue, null, externalValue);
	}

	public AddressNode getOrCreateExternal(String mainName, int mainValue, String middleName, int middleValue,
			String externalName, int externalValue) {
		AddressNode externalNode = this.findCached(this.levels == 3 ? AddressLevel.EXTERNAL3 : AddressLevel.EXTERNAL2, mainValue,
				middleValue, externalValue);
		if (externalNode == null) {
			AddressNode parentNode = this.getOrCreateMain(mainName, mainValue);
			if (this.levels == 3) {
				// With three levels, a middle of 0 means the external value carries both parts
				// packed, so they are split here.
				if (middleValue == 0) {
					middleValue = AddressLevel.INTERMEDIATE3.extractBits(externalValue);
					externalValue = AddressLevel.EXTERNAL3.extractBits(externalValue);
				}
				parentNode = this.getOrCreateIntermediate(mainName, mainValue, middleName, middleValue);
			} else if (middleValue != 0) {
				// With two levels, a given middle value is folded into the external bits, as
				// setLevels does.
				externalValue |= middleValue << AddressLevel.EXTERNAL3.getBitWidth();
			}
			externalNode = this.addNode(parentNode, externalName, externalValue);
		}
		return externalNode;
	}

	public AddressNode findByPath(String line) {
		// Expects a tab-separated line of address text then name; for example "Main.Mid.1/2/3"
		// gives names Main and Mid and numbers 1, 2, 3, leading to getOrCreateExternal("Main", 1,
		// "Mid", 2, name, 3).
		final String[] fields = line.split("\t");

		final String addressText = fields[0];
		final String externalName = fields[1];

		// Special case for internal
		if (addressText.startsWith("int") && addressText.indexOf('.') == -1) {
			final String[] levels = addressText.split("/");
			return this.findInternal(externalName, Integer.parseInt(levels[1]));
		}

		final String[] levelSpecs = addressText.split("[.]");
		final int levelCount = levelSpecs.length;
		final String[] levelAddresses = levelSpecs[levelCount - 1].split("/");
		final int[] levels = new int[levelCount];
		for (int i = 0; i < levelCount; i++) {
			levels[i] = -1;
			// "*" and unparsable text leave -1, which stops the path at that level below.
			if ("*".equals(levelAddresses[i])) {
				continue;
			}
			try {
				levels[i] = Integer.parseInt(levelAddresses[i]);
			} catch (NumberFormatException ignored) {
				// Do nothing
			}
		}

		// An empty tree adopts the level count of the first path it sees.
		if (!this.hasContent()) {
			this.setLevels(levelCount);
		}

		// A -1 in second place returns the main node, and a -1 in third place on a three-part path
		// returns the intermediate.
		if (levels[1] == -1) {
			return this.getOrCreateMain(levelSpecs[0], levels[0]);
		}
		if (levelCount == 3 && levels[2] == -1) {
			return this.getOrCreateIntermediate(levelSpecs[0], levels[0], levelSpecs[1], levels[1]);
		}
		if (levelCount == 3) {
			return this.getOrCreateExternal(levelSpecs[0], levels[0], levelSpecs[1], levels[1], externalName, levels[2]);
		}
		return this.getOrCreateExternal(levelSpecs[0], levels[0], null, 0, externalName, levels[1]);
	}

	public AddressNode findInternal(String name, int internal) {
		// Internals are keyed by the INTERNAL level and their own number and are created under the
		// internals group on a miss.
		final String key = nodeKey(AddressLevel.INTERNAL, internal);
		AddressNode internalNode = (AddressNode) this.nodeMap.get(key);
		if (internalNode == null) {
			internalNode = this.addNode(this.internalsNode, name, internal);
		}
		return internalNode;
	}

	public void removeNode(AddressNode node) {
		// Nodes whose level has no bits return without change.
		if (!node.getLevel().hasBits()) {
			return;
		}
		node.removeChildren();
		this.unregister(node);
		this.treeModel.removeNodeFromParent(node);
	}

	public List getLeafNodes() {
		final List list = new ArrayList();
		final Enumeration addresses = this.rootNode.preorderEnumeration();
		AddressNode node;
		while (addresses.hasMoreElements()) {
			node = (AddressNode) addresses.nextElement();
			// Only leaves whose level has bits are exported, so group nodes without children are
			// skipped.
			if (!node.isLeaf() || !node.getLevel().hasBits()) {
				continue;
			}
			list.add(new AddressExport(node));
		}
		return list;
	}

	private void register(AddressNode node) {
		final String key = nodeKey(node.getLevel(), node.getAddress());
		this.nodeMap.put(key, node);
	}

	private AddressNode findCached(AddressLevel type, int main, int middle, int external) {
		// Packs the values with the three-level shifts whatever the current layout is.
		final int address = main << AddressLevel.MAIN3.getShift() | middle << AddressLevel.INTERMEDIATE3.getShift() | external;
		final String key = nodeKey(type, address);
		return (AddressNode) this.nodeMap.get(key);
	}

	private void unregister(AddressNode node) {
		final Enumeration children = node.children();
		while (children.hasMoreElements()) {
			this.unregister((AddressNode) children.nextElement());
		}
		final String key = nodeKey(node.getLevel(), node.getAddress());
		this.nodeMap.remove(key);
	}

	private static String nodeKey(AddressLevel type, int address) {
		// The key is the level name followed by the address digits.
		return type.name() + address;
	}

	public static boolean toBoolean(Object value) {
		// Non-Boolean values go through toString and Boolean.valueOf, so only text equal to
		// "true", ignoring case, gives true; the number 1 gives false.
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return Boolean.valueOf(value.toString()).booleanValue();
	}

	private static Number toNumber(Object value, boolean strict) {
		// Numbers are returned as they are and strings are parsed as Double; any other type, or a
		// failed parse, gives 0.0 when strict and NaN otherwise.
		try {
			if (value instanceof Number) {
				return (Number) value;
			}
			if (value instanceof String) {
				return Double.valueOf((String) value);
			}
			return strict ? 0.0 : Double.NaN;
		} catch (Exception e) {
			return strict ? 0.0 : Double.NaN;
		}
	}

	/**
	 * Compare values after conversion to numbers. If null values are found the result is always false.
	 */
	public static boolean compare(Object left, Object right, ComparisonOp op) {
		if (left == null || right == null) {
			return false;
		}
		// NaN from non-numeric text or other types makes every comparison false, so "abc" ge 1 is
		// false.
		final double number1 = toNumber(left, false).doubleValue();
		final double number2 = toNumber(right, false).doubleValue();
		switch (op) {
		case GE:
			return number1 >= number2;
		case GT:
			return number1 > number2;
		case LE:
			return number1 <= number2;
		case LT:
			return number1 < number2;
		default:
			break;
		}
		return false;
	}

	/**
	 * Compare values in a strict manner, with strict type conversions between them.
	 */
	public static boolean equalValues(Object left, Object right) {
		// Checks run in the order Number, Boolean, String; strict conversion turns unparsable text
		// into 0, so 0 equals "x" and 1 equals "1.0", and true equals "TRUE" through toBoolean.
		if (left == null) {
			return right == null;
		}
		if (right == null) {
			return false;
		}
		if (left instanceof Number) {
			final double number1 = ((Number) left).doubleValue();
			final double number2 = toNumber(right, true).doubleValue();
			return number1 == number2;
		}
		if (right instanceof Number) {
			final double number1 = ((Number) right).doubleValue();
			final double number2 = toNumber(left, true).doubleValue();
			return number1 == number2;
		}
		if (left instanceof Boolean) {
			final boolean flag1 = ((Boolean) left).booleanValue();
			final boolean flag2 = AddressTree.toBoolean(right);
			return flag1 == flag2;
		}
		if (right instanceof Boolean) {
			final boolean flag1 = ((Boolean) right).booleanValue();
			final boolean flag2 = AddressTree.toBoolean(left);
			return flag1 == flag2;
		}
		if (left instanceof String) {
			final String string1 = (String) left;
			final String string2 = right.toString();
			return string1.equals(string2);
		}
		if (right instanceof String) {
			final String string1 = (String) right;
			final String string2 = left.toString();
			return string1.equals(string2);
		}
		// Two non-null values of any other types are never equal here, even if they are the same
		// object.
		return false;
	}

}
