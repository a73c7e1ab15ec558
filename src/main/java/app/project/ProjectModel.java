package app.project;

import com.jalrerio.knxview.config.model.params.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.DefaultTreeModel;

import app.config.AppConfig;
import app.config.NodeClipboard;
import app.config.ProjectController;
import app.geom.Polygon;
import app.i18n.Messages;
import logging.Log;
import app.model.ConfigModel;
import app.platform.Platform;

/**
 * Holds the project model data.
 */
public class ProjectModel {

	// Configuration elements.
	private ProjectController project;
	private ConfigNode rootNode;
	private ConfigModel configModel;

	// Node counts per type.
	private ObjectCounts objectCounts;

	// Config tree model.
	private DefaultTreeModel treeModel;

	// Variable store.
	private VariableStore variables;

	// Node collections published as variables.
	private Set areaTargets;
	private List sceneObjs;
	private List scenes;
	private List gsmActions;
	private List maps;
	private List ntcs;
	private List cameras;

	// Currently selected platform.
	private Platform platform;

	// Comparator for the area targets.
	private Comparator targetComparator;

	// Comparator for sorting node lists.
	private Comparator indexComparator;

	/**
	 * Creates the project model.
	 */
	public ProjectModel(ProjectController controller, ConfigModel configModel) {
		super();

		// Default platform and node comparators.
		platform = Platform.HC1;
		// Both comparators receive this model: areaTargets is ordered by targetComparator, and
		// reorderNode re-sorts the lists with indexComparator.
		targetComparator = new TargetComparator(this);
		indexComparator = new IndexComparator(this);

		// Prepare the configuration elements.
		this.configModel = configModel;
		// The store's root stays null, so every binding fired through this model receives a null
		// root in notifyVariableChange.
		variables = new VariableStore(null);
		// The counts start with the default platform and are never rebuilt; setPlatform
		// passes later platforms to them.
		objectCounts = new ObjectCounts(platform);
		project = controller;
	}
	
	// Returns the node counts.
	public final ObjectCounts getObjectCounts() {
		return objectCounts;
	}

	// Initializes the project model.
	public final void initialize() {
		// clearAll drops every slot together with its bindings, including the "platform" variable,
		// which setPlatform publishes again below.
		objectCounts.reset();
		variables.clearAll();

		maps = new ArrayList();
		// areaTargets is a TreeSet, so its order and its duplicate detection come from
		// targetComparator, not from insertion order or equals.
		areaTargets = new TreeSet(targetComparator);
		areaTargets.add(configModel.createNode("entityType.none"));
		variables.setValue("areaTargets", areaTargets);
		sceneObjs = new ArrayList();
		variables.setValue("sceneObjs", sceneObjs);
		scenes = new ArrayList();
		// scenes, gsmActions, availableNtcs and cameras each hold a "none" entry at index 0.
		// getScene and getCamera add 1 to the number, and the NTC loops start at 1 to skip it.
		scenes.add(configModel.createNode("entityType.none"));
		variables.setValue("scenes", scenes);
		variables.setValue("scenes.editable", Boolean.FALSE);
		gsmActions = new ArrayList();
		gsmActions.add(configModel.createNode("entityType.none"));
		variables.setValue("gsmActions", gsmActions);
		ntcs = new ArrayList();
		ntcs.add(configModel.createNode("entityType.none"));
		variables.setValue("availableNtcs", ntcs);
		cameras = new ArrayList();
		cameras.add(configModel.createNode("entityType.none"));
		variables.setValue("cameras", cameras);

		// Store the features.
		String[] keys;
		// Each enabled feature key is published as a TRUE variable, so bound parameters can test a
		// feature by name; a key that is not enabled reads as null.
		keys = AppConfig.getFeatureKeys();
		for (int i = 0, length = keys.length; i < length; i++) {
			String key = keys[i];
			Log.info("Feature '"+key+"' enabled");
			variables.setValue(key, Boolean.TRUE);
		}

		rootNode = null;
		// A new project starts on HC1, published again as the "platform" variable.
		setPlatform(Platform.HC1);
		rootNode = configModel.createNode("sectionId.project");
		treeModel = new DefaultTreeModel(rootNode);
	}
	
	// Returns the current config tree model.
	public final DefaultTreeModel getTreeModel() {
		return treeModel;
	}
	
	// Returns the project root.
	public final ConfigNode getRoot() {
		return rootNode;
	}
	
	// Inserts a node into the tree.
	public final void insertNode(ConfigNode parent, ConfigNode child, int index) {
		treeModel.insertNodeInto(child, parent, index);

		// Count the added node, as removeNode counts the removed one.
		objectCounts.countAdded(child);
	}
	
	// Inserts a new node into the tree.
	public final ConfigNode addNode(ConfigNode parent) {
		// The new child is built from the parent's template and appended as the last child.
		ConfigNode child = new ConfigNode(parent.getTemplate());

		// Insert the child into the tree.
		insertNode(parent, child, parent.getChildCount());

		// Apply changes resulting from created node.
		String sectionId = child.getTypeId();
		if (sectionId.equals("sectionId.area")) {
			// Add the polygon for the area.
			Polygon polygon = (Polygon)child.getValue("polygon");
			// The polygon is registered under the area's parent, which is the key removeNode uses
			// to remove it again.
			project.getViewManager().getAreaPolygons(child.getParent()).add(polygon);
			
			// Refresh the area targets.
			variables.notifyChanged("areaTargets");
		} else if (sectionId.equals("sectionId.map")) {
			// Add the map to the set of maps.
			maps.add(child);
			
			// Add the map to the set of area targets.
			areaTargets.add(child);
			variables.notifyChanged("areaTargets");
		} else if (sectionId.equals("sectionId.zone")) {
			// Add the zone to the set of area targets.
			areaTargets.add(child);
			variables.notifyChanged("areaTargets");
		} else if (sectionId.equals("sectionId.scene")) {
			// Add the scene to the set of scenes.
			scenes.add(child);
			variables.notifyChanged("scenes");
		} else if (sectionId.equals("sectionId.sceneObj")) {
			// Add the scene object to the set of scene objects.
			sceneObjs.add(child);
			variables.notifyChanged("sceneObjs");
		} else if (sectionId.equals("sectionId.gsmAction")) {
			// Add the action to the set of actions.
			gsmActions.add(child);
			variables.notifyChanged("gsmActions");
		} else if (sectionId.equals("sectionId.camera")) {
			// Add the camera to the set of cameras.
			cameras.add(child);
			variables.notifyChanged("cameras");
		}

		// Refresh the parent of the new child.
		parent.refreshDisplay();
		return child;
	}

	// Replaces a node in the tree with another node.
	public final void replaceNode(ConfigNode currentNode, ConfigNode newNode) {
		ConfigNode parent = currentNode.getParent();
		// The index is read before either call. Inserting first puts newNode at that index and
		// shifts currentNode one place right, so removing currentNode leaves newNode in its old
		// position.
		insertNode(parent, newNode, parent.getIndex(currentNode));
		treeModel.removeNodeFromParent(currentNode);
		currentNode.detach();
		// insertNode counted the new node; the replaced one is counted out.
		objectCounts.countRemoved(parent, currentNode);
	}
	
	// Returns true if the specified node is linkable.
	public static boolean isLinkableNode(ConfigNode node) {
		String sectionId = node.getTypeId();
		return ("sectionId.map".equals(sectionId) || "sectionId.roomThermostat".equals(sectionId) ||
				"sectionId.zone".equals(sectionId) || "sectionId.page".equals(sectionId) ||
				"sectionId.timerChannel".equals(sectionId) || "sectionId.sceneObj".equals(sectionId) ||
				"sectionId.scene".equals(sectionId) || "sectionId.alarm".equals(sectionId) ||
				"sectionId.psimObj".equals(sectionId) || "sectionId.doorStation".equals(sectionId) ||
				"sectionId.camera".equals(sectionId) || sectionId.startsWith("componentId."));
	}

	// Returns true if the specified component node is editable.
	public static boolean isEditableComponent(ConfigNode node) {
		String sectionId = node.getTypeId();
		return ("sectionId.page".equals(sectionId) || sectionId.startsWith("componentId.") ||
				"sectionId.roomThermostat".equals(sectionId) || "sectionId.logicGate".equals(sectionId) ||
				"sectionId.multiplexer".equals(sectionId) || "sectionId.delayer".equals(sectionId) ||
				"sectionId.comparator".equals(sectionId) || "sectionId.converter".equals(sectionId) ||
				"sectionId.arithmeticFunc".equals(sectionId));
	}
	
	// Returns true if the node on the clipboard can be pasted onto the specified node.
	public static boolean canPaste(ConfigNode node, NodeClipboard clipboard) {
		// Match only if the clipboard holds a node.
		if (!clipboard.hasContent()) {
			return false;
		}
		
		// Match all elements of the same section ID.
		String sectionId = clipboard.getTypeId();
		String nodeSectionId = node.getTypeId();
		// An identical section ID always matches, including componentId.hvac with itself.
		if (nodeSectionId.equals(sectionId)) {
			return true;
		}
		
		// Match component sections, unless either is an HVAC component.
		if (!sectionId.startsWith("componentId.") || !nodeSectionId.startsWith("componentId.") ||
				"componentId.hvac".equals(sectionId) || "componentId.hvac".equals(nodeSectionId)) {
			// Any two different componentId.* sections match each other, but componentId.hvac only
			// matches itself, and non-component sections only match exactly.
			return false;
		}
		
		// The nodes match.
		return true;
	}
	
	// Rearranges the tree structure according to the changed index.
	public final void reorderNode(ConfigNode targetNode, int newIndex) {
		// Get the section ID of the target for later use.
		String sectionId = targetNode.getTypeId();
		
		// Remove the entry of a map or a zone while the index changes.
		if ("sectionId.map".equals(sectionId) || "sectionId.zone".equals(sectionId)) {
			// The entry leaves the TreeSet before the move and is added back afterwards, so the
			// set never holds a node under an ordering that may depend on its old position.
			areaTargets.remove(targetNode);
		}
		
		// Store the node currently at the given index.
		ConfigNode parent = targetNode.getParent();
		// newIndex must be a valid child index. This is the sibling displaced by the move; it is
		// read before the move so its line can be refreshed below.
		ConfigNode indexNode = parent.getChildAt(newIndex);
		
		// Move the selected node.
		treeModel.removeNodeFromParent(targetNode);
		// After the removal the later siblings shift, so newIndex is the node's final position.
		// Moving b to 3 in [a,b,c,d,e] gives [a,c,d,b,e].
		treeModel.insertNodeInto(targetNode, parent, newIndex);
		
		// Refresh the table lines of the moved node and old node.
		targetNode.refreshNode();
		indexNode.refreshNode();
		
		// Refresh the containing config area.
		if ("sectionId.map".equals(sectionId) || "sectionId.zone".equals(sectionId)) {
			// Insert the new entry of the map or zone.
			areaTargets.add(targetNode);
			variables.notifyChanged("areaTargets");
		} else {
			// Sort the lists of scene and camera targets, so that they comply with the tree structure.
			if ("sectionId.sceneObj".equals(sectionId)) {
				// Lists keep insertion order, unlike areaTargets, so they are re-sorted with
				// indexComparator to follow the tree order again.
				Collections.sort(sceneObjs, indexComparator);
				variables.notifyChanged("sceneObjs");
			} else if ("sectionId.scene".equals(sectionId)) {
				Collections.sort(scenes, indexComparator);
				variables.notifyChanged("scenes");
			} else if ("sectionId.camera".equals(sectionId)) {
				Collections.sort(cameras, indexComparator);
				variables.notifyChanged("cameras");
			}
		}
	}
	
	// Removes a node from the tree.
	public final void removeNode(ConfigNode node) {
		// Remove from parent.
		ConfigNode parent = node.getParent();
		// The parent is read before this call because removing a node from the model clears its
		// parent reference.
		treeModel.removeNodeFromParent(node);
		node.detach();

		// Apply changes resulting from deleted node.
		String sectionId = node.getTypeId();
		if (sectionId.equals("sectionId.area")) {
			// Remove the polygon for the area.
			Polygon polygon = (Polygon)node.getValue("polygon");
			// The polygon is removed from the list kept under the former parent, the same key
			// addNode used.
			project.getViewManager().getAreaPolygons(parent).remove(polygon);
		} else if (sectionId.equals("sectionId.map")) {
			// Remove the map from the set of maps.
			maps.remove(node);
			
			// Remove the map from the set of area targets.
			areaTargets.remove(node);
			variables.notifyChanged("areaTargets");
		} else if (sectionId.equals("sectionId.zone")) {
			// Remove the zone from the set of area targets.
			areaTargets.remove(node);
			variables.notifyChanged("areaTargets");
		} else if (sectionId.equals("sectionId.scene")) {
			// Remove the scene from the set of scenes.
			scenes.remove(node);
			variables.notifyChanged("scenes");
		} else if (sectionId.equals("sectionId.sceneObj")) {
			// Remove the scene object from the set of scene objects.
			sceneObjs.remove(node);
			variables.notifyChanged("sceneObjs");
		} else if (sectionId.equals("sectionId.gsmAction")) {
			// Remove the action from the set of actions.
			gsmActions.remove(node);
			variables.notifyChanged("gsmActions");
		} else if (sectionId.equals("sectionId.camera")) {
			// Remove the camera from the set of cameras.
			cameras.remove(node);
			variables.notifyChanged("cameras");
		}
		
		// Count the removed node out.
		objectCounts.countRemoved(parent, node);

		// Force the parent node to refresh the layout.
		parent.refreshDisplay();
		
		// Refresh of the siblings of the deleted node.
		Enumeration children = parent.children();
		// Removing a child shifts the indices of later siblings, so every remaining sibling
		// refreshes its line.
		while (children.hasMoreElements()) {
			ConfigNode child = (ConfigNode)children.nextElement();
			child.refreshNode();
		}
	}

	// Updates the available NTCs.
	public final void updateNtc(ConfigNode ntc, Parameter mode) {
		// "temp" inserts the NTC. Any other mode removes it; removing a node that is not listed
		// leaves the list unchanged.
		if ("temp".equals(mode.getValue())) {
			// Add into ordered list.
			int ntcChannel = Integer.parseInt((String)ntc.getValue("channel"));
			int index;
			// This is a sorted insert by numeric channel, after the "none" entry. With [none, 2,
			// 5], channel 4 stops at index 2 and gives [none, 2, 4, 5]. An equal channel goes
			// before the existing one. The channel attribute must be a numeric string.
			for (index = 1;index < ntcs.size();index++) {
				ConfigNode channelNode = (ConfigNode)ntcs.get(index);
				int channel = Integer.parseInt((String)channelNode.getValue("channel"));
				if (channel >= ntcChannel) {
					break;
				}
			}
	    	ntcs.add(index, ntc);
			variables.notifyChanged("availableNtcs");
		}
		else {
			// Remove from list.
	    	ntcs.remove(ntc);
			variables.notifyChanged("availableNtcs");
		}
	}

	// Finds the zone for the specified zone number.
	public final ConfigNode findZone(String sectionId, int zoneNumber) {
		// Scan for zone with the given number.
		for (Iterator iter = areaTargets.iterator(); iter.hasNext(); ) {
			ConfigNode area = (ConfigNode)iter.next();
			String areaSectionId = area.getTypeId();
			if (areaSectionId.equals(sectionId) && zoneNumber == area.getNumber()) {
				return area;
			}
		}

		// Entries are filtered by the given section ID, so maps and zones with the same number
		// don't collide. A missing entry throws instead of returning null.
		throw new RuntimeException("Zone not found: "+zoneNumber);
	}
	
	// Finds the scene node with the given number.
	public final ConfigNode getScene(int sceneNumber) {
		// The no scene entry has been added in front.
		return (ConfigNode)scenes.get(sceneNumber+1);
	}

	// Returns the GSM action with the given index.
	public final ConfigNode getGsmAction(int index) {
		// Unlike getScene and getCamera, no offset is applied, so index 0 returns the "none"
		// entry.
		return (ConfigNode)gsmActions.get(index);
	}

	// Returns the NTC with the given channel.
	public final ConfigNode findNtcByChannel(String channel) {
		// The loop starts at 1 to skip the "none" entry. Channels are compared as strings, so "7"
		// does not match "07". Returns null when no NTC matches.
		for (int i = 1;i < ntcs.size();i++) {
			ConfigNode ntc = (ConfigNode)ntcs.get(i);
			if (ntc.getValue("channel").equals(channel)) {
				return ntc;
			}
		}

		// Not found.
		return null;
	}

	// Returns the camera node with the given number.
	public final ConfigNode getCamera(int cameraNumber) {
		// The no camera entry has been added in front.
		return (ConfigNode)cameras.get(cameraNumber+1);
	}
	
	// Returns the list of maps.
	public final List getMapNodes() {
		// A copy is returned, so callers can change it without touching the model's list of maps.
		return new ArrayList(maps);
	}
	
	// Returns warnings about backgrounds and maps of the project.
	public final List collectGlobalWarnings() {
		// Collect all warnings common to all platforms.
		List messages = new ArrayList();

		// Find the sections which have backgrounds or maps.
		Map sections = rootNode.getSectionMap();
		// The pages, maps and specialPages sections must exist; a missing one throws a
		// NullPointerException below.
		ConfigNode pages = (ConfigNode)sections.get("sectionId.pages");

		// Check for backgrounds of zones.
		for (Enumeration children = pages.children();children.hasMoreElements();) {
			ConfigNode child = (ConfigNode)children.nextElement();
			if (child.getValue("zoneBg") != null) {
				messages.add(Messages.get("general.platform.confirmation.zoneBgs"));
				// One warning covers all zones, so the scan stops at the first zone with a
				// background.
				break;
			}
		}

		// Check for maps.
		ConfigNode maps = (ConfigNode)sections.get("sectionId.maps");
		if (maps.getChildCount() > 0) {
			messages.add(Messages.get("general.platform.confirmation.maps"));
		}

		// Check for background of the home page.
		ConfigNode specialPages = (ConfigNode)sections.get("sectionId.specialPages");
		if (specialPages.getValue("homePageBg") != null) {
			messages.add(Messages.get("general.platform.confirmation.homePageBg"));
		}

		// Return all collected warning messages.
		return messages;
	}

	// Creates all warning messages for the specified platform.
	public final List collectPlatformWarnings(Platform newPlatform) {
		// Collect all warnings for the given platform.
		List messages = new ArrayList();

		// Get the sections of the project model.
		Map sections = rootNode.getSectionMap();
		
		// Get the pages of the project model.
		ConfigNode pages = (ConfigNode)sections.get("sectionId.pages");

		// Check for zones.
		int zonesMax = newPlatform.getZonesMax();
		// This mirrors setPlatform, which deletes pages beyond zonesMax. With 12 pages and a
		// maximum of 10 the warning is added, and setPlatform then removes the last two.
		if (pages.getChildCount() > zonesMax) {
			messages.add(Messages.format("general.platform.confirmation.zones", Integer.valueOf(zonesMax)));
		}
		
		// Check for backgrounds and maps.
		if (!newPlatform.matches(platform)) {
			// Background and map warnings are added only when newPlatform does not match the
			// current platform.
			messages.addAll(collectGlobalWarnings());
		}
		
		// Check for the door phone.
		if (!newPlatform.supportsDoorPhone()) {
			ConfigNode doorPhone = (ConfigNode)sections.get("sectionId.doorPhone");
			Parameter typeParam = doorPhone.getParameter("type");
			Object type = typeParam.getValue();
			// The first option of the type parameter counts as the unset value. Any other non-null
			// type, or any door station child, triggers the warning.
			if ((type != null && !type.equals(typeParam.getOptions().get(0))) || doorPhone.getChildCount() > 0) {
				messages.add(Messages.get("general.platform.confirmation.doorPhone"));
			}
		}
		
		// Check for a door bell.
		ConfigNode general = (ConfigNode)sections.get("sectionId.general");
		// doorBell must be a non-null Boolean, or the unboxing throws.
		if (((Boolean)general.getValue("doorBell")).booleanValue() && !newPlatform.supportsDoorBell()) {
			messages.add(Messages.get("general.platform.confirmation.doorBell"));
		}
		
		// Check for availability of gestures.
		ConfigNode specialPages = (ConfigNode)sections.get("sectionId.specialPages");
		if (((Boolean)specialPages.getValue("gestures")).booleanValue() && newPlatform.isHeadless()) {
			messages.add(Messages.get("general.platform.confirmation.gestures"));
		}
		
		// Check for background of the home page.
		if (specialPages.getValue("homePageBg") != null && newPlatform.isHeadless()) {
			messages.add(Messages.get("general.platform.confirmation.homePageBgRemoved"));
		}
		
		// Check for physical inputs.
		ConfigNode inputs = general.getSectionMap().get("sectionId.inputs");
		if (inputs != null && inputs.getChildCount() > 0) {
			// This warns whenever the maximum differs, not only when it shrinks, because
			// setPlatform then drops and recreates the inputs section.
			if (newPlatform.getInputsMax() != platform.getInputsMax()) {
				messages.add(Messages.get("general.platform.confirmation.inputs"));
			}
		}
		
		// Check for room thermostats.
		if (newPlatform.getRoomThermostatsMax() != platform.getRoomThermostatsMax()) {
			ConfigNode roomTherms = general.getSectionMap().get("sectionId.roomThermostats");
			if (roomTherms.getChildCount() > 0) {
				messages.add(Messages.get("general.platform.confirmation.roomThermostats"));
			}
		}
		
		// Check for shared variables availability.
		if (AppConfig.isSet("features.sharedVars")) {
			ConfigNode sharedVars = (ConfigNode)sections.get("sectionId.sharedVars");
			ConfigNode sharedVarObjs = sharedVars.getSectionMap().get("sectionId.sharedVarObjs");
			boolean usesSharedVars = ((Boolean)sharedVars.getValue("enabled")).booleanValue() ||
					sharedVarObjs.getChildCount() > 0;
			if (usesSharedVars && !newPlatform.hasSharedVars()) {
				messages.add(Messages.get("general.platform.confirmation.sharedVars"));
			}
		}
		
		// Check for camera availability.
		ConfigNode cameras = (ConfigNode)sections.get("sectionId.cameras");
		if (cameras.getChildCount() > 0 && !newPlatform.hasCameras()) {
			messages.add(Messages.get("general.platform.confirmation.cameras"));
		}
		
		// Check for encryption availability.
		ConfigNode email = (ConfigNode)sections.get("sectionId.email");
		if (!"none".equals(email.getValue("smtpEncryption")) && !newPlatform.supportsSmtpEncryption()) {
			messages.add(Messages.get("general.platform.confirmation.encryption"));
		}
		
		// Return all collected warning messages.
		return messages;
	}

	// Clears all backgrounds and purges all maps from the project model.
	public final void clearPageBackgrounds() {
		// Guard against null model.
		if (rootNode == null) {
			// There is nothing to clear before initialize has created the root.
			return;
		}
		
		// Find the sections which have backgrounds or maps.
		Map sections = rootNode.getSectionMap();
		ConfigNode pages = (ConfigNode)sections.get("sectionId.pages");

		// Clear the background of zones.
		for (Enumeration children = pages.children();children.hasMoreElements();) {
			ConfigNode child = (ConfigNode)children.nextElement();
			child.setValue("zoneBg", null);
		}

		// Clear the maps.
		ConfigNode maps = (ConfigNode)sections.get("sectionId.maps");
		maps.clearChildren();

		// Clear the background of the home page.
		ConfigNode specialPages = (ConfigNode)sections.get("sectionId.specialPages");
		if (specialPages != null) {
			specialPages.setValue("homePageBg", null);
		}

		// Apply the display dimensions to the platform.
		String display = (String)rootNode.getValue("display");
		if (display != null) {
			try {
				// The display has the form "WxH": "800x480" gives w=800 and h=480. A value without
				// 'x' or with non-numeric parts throws inside the try, is logged, and leaves the
				// platform size unchanged.
				int sep = display.indexOf('x');
				int w = Integer.parseInt(display.substring(0, sep));
				int h = Integer.parseInt(display.substring(sep+1));
				platform.setSize(w, h);
			} catch (Exception e) {
				Log.logThrowable(e);
			}
		}
		// This is notified even when the display is missing or could not be parsed.
		variables.notifyChanged("display");
	}
	
	// Fixes the project model for the given platform.
	public final void setPlatform(Platform newPlatform) {
		// A platform must be specified.
		if (newPlatform == null) {
			throw new NullPointerException("Null parameter 'platform'");
		}

		// Store the old and the given platform.
		Platform oldPlatform = platform;
		platform = newPlatform;
		
		// Update the graphics layer to reflect the platform change.
		project.getViewManager().applyPlatform(newPlatform);

		// Publish the platform as a variable.
		variables.setValue("platform", newPlatform);

		// Check if a project exists.
		if (rootNode != null) {
			// Get the sections of the project model.
			Map sections = rootNode.getSectionMap();
			
			// Get the general section and its section map.
			ConfigNode general = (ConfigNode)sections.get("sectionId.general");
			Map generalMap = general.getSectionMap();

			// Check for physical inputs.
			if (newPlatform.getInputsMax() != oldPlatform.getInputsMax()) {
				ConfigNode inputs = general.getSectionMap().get("sectionId.inputs");
				if (inputs != null) {
					// Whenever the inputs maximum changes, the section is dropped with its
					// entries. If the new platform has inputs, a fresh empty section is inserted
					// at index 0 of general.
					general.removeNode(inputs);
				}
				
				// Add the inputs section if possible.
				if (newPlatform.getInputsMax() > 0) {
					insertNode(general, configModel.createNode("sectionId.inputs"), 0);
				}
			}
			
			// Check for room thermostats.
			if (newPlatform.getRoomThermostatsMax() != oldPlatform.getRoomThermostatsMax()) {
				ConfigNode roomTherms = (ConfigNode)generalMap.get("sectionId.roomThermostats");
				// The count is read once because each removal shrinks the list; child 0 is always
				// the next one to go.
				int childCount = roomTherms.getChildCount();
				for (int i = 0;i < childCount;i++) {
					roomTherms.removeNode(roomTherms.getChildAt(0));
				}
				
				// Disable room thermostats.
				if (roomTherms.getParameter("rtEnabled") != null) {
					roomTherms.setValue("rtEnabled", "false");
				}
			}
			
			// Remove unavailable headless features from the model.
			if (newPlatform.isHeadless()) {
				// Disable gestures and delete background image.
				ConfigNode specialPages = (ConfigNode)sections.get("sectionId.specialPages");
				specialPages.setValue("gestures", Boolean.valueOf(false));
				specialPages.setValue("homePageBg", null);
				
				// Ensure that the web server is enabled.
				general.setValue("webServerEnabled", Boolean.valueOf(true));
			}
			
			// Remove shared variables if not available.
			if (!newPlatform.hasSharedVars() && AppConfig.isSet("features.sharedVars")) {
				ConfigNode sharedVars = (ConfigNode)sections.get("sectionId.sharedVars");
				ConfigNode sharedVarObjs = sharedVars.getSectionMap().get("sectionId.sharedVarObjs");
				sharedVarObjs.clearChildren();
			}

			// Remove cameras if not available.
			if (!newPlatform.hasCameras()) {
				ConfigNode cameras = (ConfigNode)sections.get("sectionId.cameras");
				cameras.clearChildren();
			}

			// Remove door stations if not available.
			if (!newPlatform.supportsDoorPhone()) {
				ConfigNode doorPhone = (ConfigNode)sections.get("sectionId.doorPhone");
				doorPhone.clearChildren();
			}
			
			// Adjust the number of zones.
			int zonesMax = newPlatform.getZonesMax();
			ConfigNode pages = (ConfigNode)sections.get("sectionId.pages");
			// Extra pages go through removeNode so the published collections, polygons and counts
			// stay consistent. With 12 pages and a maximum of 10, index 10 is removed twice.
			while (pages.getChildCount() > zonesMax) {
				removeNode(pages.getChildAt(zonesMax));
			}

			// Update component layouts when the headless flag changes.
			if (oldPlatform.isHeadless() != newPlatform.isHeadless()) {
				// Counted after the truncation above, so only the kept pages get new layouts.
				int pagesSize = pages.getChildCount();
				for (int i = 0;i < pagesSize;i++) {

					ConfigNode zone = pages.getChildAt(i);
					for (Enumeration items = zone.children();items.hasMoreElements();) {
						// Make sure the components always get matching layouts.
						ConfigNode item = (ConfigNode)items.nextElement();

						// Check for existence of components.
						String layout;
						// The layout follows the number of components in the item. A single
						// componentId.hvac gets "hvac"; zero or more than 8 gets "undefined".
						switch (item.getChildCount()) {
							case 1:
								ConfigNode firstComponent = item.getChildAt(0);
								if ("componentId.hvac".equals(firstComponent.getTypeId())) {
									layout = "hvac";
								} else {
									layout = "1x1";
								}
								break;
							case 2:
								layout = "1x2";
								break;
							case 3:
								layout = "1x3";
								break;
							case 4:
								layout = "1x4";
								break;
							case 5:
								// Case 5 has no break: one undefined component pads the item to 6,
								// and it falls through to "2x3". Case 7 likewise pads to 8 and
								// gets "2x4".
								ConfigNode newChild = configModel.createNode("componentId.undefined");
								insertNode(item, newChild, item.getChildCount());
							case 6:
								layout = "2x3";
								break;
							case 7:
								newChild = configModel.createNode("componentId.undefined");
								insertNode(item, newChild, item.getChildCount());
							case 8:
								layout = "2x4";
								break;
							default:
								layout = "undefined";
						}
						
						// Apply layout as required.
						if (newPlatform.isHeadless()) {
							// Headless and regular layouts are stored in separate parameters; only
							// the one for the new platform is written.
							item.getParameter("layoutHeadless").setValue(layout);
						} else {
							item.getParameter("layout").setValue(layout);
						}
					}
				}
			}

			// Check if the given platform has the same geometrical size.
			int width = oldPlatform.getWidth();
			int height = oldPlatform.getHeight();
			// If the new platform accepts the old size, maps are trimmed to mapsMax and the new
			// platform takes the old size. The display is written back, e.g. "800x480", only if
			// the attribute already exists. Otherwise clearPageBackgrounds runs, and it already
			// sees the new platform in the field.
			if (newPlatform.matchesSize(width, height)) {
				// Adjust the number of maps.
				int mapsMax = newPlatform.getMapsMax();
				ConfigNode maps = (ConfigNode)sections.get("sectionId.maps");
				while (maps.getChildCount() > mapsMax) {
					// Trimmed maps go through removeNode, so they also leave maps and areaTargets.
					removeNode(maps.getChildAt(mapsMax));
				}
				
				// Reset display according to the new platform.
				newPlatform.setSize(width, height);
				if (rootNode.getValue("display") != null) {
					String display = ""+width+'x'+height;
					rootNode.setValue("display", display);
				}
			} else {
				// Otherwise clear all backgrounds and maps.
				clearPageBackgrounds();
			}
		}
		
		// Pass the platform to the node counts.
		objectCounts.setPlatform(newPlatform);
	}
	
	// Returns the currently selected platform.
	public final Platform getPlatform() {
		return platform;
	}

	// Returns the required KNX project view.
	public final KnxVersion getRequiredVersion() {
		return AddressExport.requiredVersion(rootNode, platform);
	}

	// Binds a parameter to the specified state variable and returns its value.
	public final Object bindVariable(String name, Parameter param, String key) {
		// A null param binds nothing, so the call only reads the variable.
		if (param != null) {
			variables.addBinding(name, param, key);
		}
		return getVariable(name);
	}

	// Returns the value of the specified state variable.
	public final Object getVariable(String name) {
		return variables.getValue(name);
	}

	// Sets the value of the specified state variable.
	public final void setVariable(String name, Object value) {
		variables.setValue(name, value);
	}

	// Creates an empty project model.
	public ProjectModel() {
	}

}
