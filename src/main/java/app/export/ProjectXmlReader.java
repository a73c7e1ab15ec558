/*
 * Turns a parsed config.xml DOM back into project nodes. read parses the whole stream first and
 * takes the current project model from the controller. It then either checks the version and walks
 * every top-level section through readProject, or drops a node's links and dispatches one element
 * by its tag through readSection. The per-kind readers share a few helpers: text, child and
 * children look up direct child elements, field and mapped with their variants turn element text
 * into parameter values through set or fire, and ObjectReader links datapoints to their addresses.
 * Cross-node references and image resource names are only recorded during the walk: references are
 * resolved and cleared at the end of each read, while the image map is never cleared and is handed
 * out by getParameters.
 */
package app.export;

import app.config.ProjectController;
import app.editor.EditorTypes;
import app.expression.AddressTree;
import app.geom.Polygon;
import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DatapointNode;
import app.project.KnxVersion;
import app.project.ProjectModel;

import com.jalrerio.knxview.config.model.params.Parameter;
import com.jalrerio.knxview.config.model.params.ParameterScene;
import com.jalrerio.knxview.config.model.params.ParameterTelegram;
import com.jalrerio.knxview.config.util.MimeCodec;

import java.awt.Point;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads config.xml back into the project: the inverse of ProjectXmlWriter, whose methods it follows
 * one by one. A config document fills the whole project; any other root element, as writeSection
 * gives it, fills the one node given (paste). List children are added through the project model,
 * parameters are set without firing their events except where a listener builds what the file
 * describes (platform, page layout, component type, ...), and references to other nodes are resolved
 * once every node exists.
 */
public final class ProjectXmlReader extends ProjectXmlBase {

	// The keep flags, in the order of their letters in keptSections.
	private static final String[] keepFlags = { "keepScenes", "keepHvac", "keepPasswords", "keepPsim",
			"keepEmail", "keepGsm", "keepTimers", "keepUISettings", "keepDoorPhone", "keepCameras" };
	/**
	 * Letter i stands for keepFlags[i], so the two arrays must keep the same order and length. For
	 * example, keptSections "sw" sets keepScenes and keepPasswords true and the other eight flags
	 * false.
	 */
	private static final String keepLetters = "shwpegtudc";

	/**
	 * Paired by index with accessNames: the loop in readProject reads the element named
	 * accessNames[i] into the parameter accessParams[i], so both arrays must stay the same length
	 * and in step.
	 */
	private static final String[] accessParams = { "timersAccessLevel", "securityAccessLevel",
			"camerasAccessLevel", "settingsAccessLevel", "userSettingsAccessLevel", "installSettingsAccessLevel",
			"sceneSettingsAccessLevel", "psimSettingsAccessLevel", "emailSettingsAccessLevel",
			"gsmSettingsAccessLevel" };
	/**
	 * Element names under special-pages-access, one for each entry of accessParams at the same
	 * position.
	 */
	private static final String[] accessNames = { "timers", "security", "cameras", "settings", "userSettings",
			"installSettings", "sceneSettings", "psimSettings", "emailSettings", "gsmSettings" };

	/**
	 * The order counts: readCameras falls back to cameraModels[0], and it sets every entry so that
	 * only the chosen model parameter holds the model text while the rest are set to null.
	 */
	private static final String[] cameraModels = { "model-axis", "model-mobotix", "model-grandstream",
			"model-vivotek", "model-generic" };

	/**
	 * A listed model's position plus one becomes vendorModel in readHvac, so the third entry gives
	 * 3. A model not in this list leaves vendorModel at 0, and no flag that depends on a model
	 * number is then read.
	 */
	private static final String[] intesisModels = { "ME-AC-KNX-1i", "PA-AC-KNX-1i", "DK-AC-KNX-1i",
			"DK-RC-KNX-1", "MH-RC-KNX-1i" };

	// The hvac datapoints and their element names, in the writer's order.
	private static final String[] hvacObjects = {
		"hvac.obj.activate.io", "activate-obj", "hvac.obj.activate.o", "activate-obj",
		"hvac.obj.activate.i", "activate-status-obj", "hvac.obj.tMode", "tmode-obj",
		"hvac.obj.tMode.comfort", "comfort-tmode-obj", "hvac.obj.tMode.standby", "standby-tmode-obj",
		"hvac.obj.tMode.economy", "economy-tmode-obj", "hvac.obj.tMode.protect", "protect-tmode-obj",
		"hvac.obj.targetTemp", "target-temp-obj", "hvac.obj.currentTemp", "current-temp-obj",
		"hvac.obj.mMode.auto", "auto-mmode-obj", "hvac.obj.mMode.heat", "heat-mmode-obj",
		"hvac.obj.mMode.cool", "cool-mmode-obj", "hvac.obj.mMode.dry", "dry-mmode-obj",
		"hvac.obj.mMode.vent", "vent-mmode-obj", "hvac.obj.mMode.hc", "hc-mmode-obj",
		"hvac.obj.mMode.io", "mmode-obj", "hvac.obj.mMode.o", "mmode-obj", "hvac.obj.mMode.i", "mmode-status-obj",
		"hvac.obj.mMode.heatPlus.o", "heat-plus-mmode-obj", "hvac.obj.mMode.heatPlus.i", "heat-plus-mmode-status-obj",
		"hvac.obj.mMode.coolPlus.o", "cool-plus-mmode-obj", "hvac.obj.mMode.coolPlus.i", "cool-plus-mmode-status-obj",
		"hvac.obj.fanSpeedPct.io", "fan-speed-obj", "hvac.obj.fanSpeed.o", "fan-speed-obj",
		"hvac.obj.fanSpeed.i", "fan-speed-status-obj", "hvac.obj.fanSpeedAuto.o", "fan-speed-auto-obj",
		"hvac.obj.fanSpeedAuto.i", "fan-speed-auto-status-obj", "hvac.obj.vane.o", "vane-obj",
		"hvac.obj.vane.i", "vane-status-obj", "hvac.obj.vanePos.o", "vane-pos-obj",
		"hvac.obj.vanePos.i", "vane-pos-status-obj", "hvac.obj.vaneAuto.o", "vane-auto-obj",
		"hvac.obj.vaneAuto.i", "vane-auto-status-obj", "hvac.obj.vaneSwing.o", "vane-swing-obj",
		"hvac.obj.vaneSwing.i", "vane-swing-status-obj", "hvac.obj.vaneHPos.o", "vaneh-pos-obj",
		"hvac.obj.vaneHPos.i", "vaneh-pos-status-obj", "hvac.obj.vaneHAuto.o", "vaneh-auto-obj",
		"hvac.obj.vaneHAuto.i", "vaneh-auto-status-obj", "hvac.obj.vaneHSwing.o", "vaneh-swing-obj",
		"hvac.obj.vaneHSwing.i", "vaneh-swing-status-obj",
	};

	// Component element names and their type ids.
	private static final Map components = new HashMap();
	static {
		// The keys are the element names that readSection and readPage accept as components.
		// readComponent turns a key into its type id and replaces the node when its type differs.
		components.put("empty-control", "componentId.undefined");
		components.put("indicator", "componentId.indicator");
		components.put("push-button", "componentId.pushButton");
		components.put("lamp", "componentId.lamp");
		components.put("blind", "componentId.blind");
		components.put("hvac", "componentId.hvac");
		components.put("regulation", "componentId.regulation");
		components.put("number-keypad", "componentId.numberKeypad");
		components.put("text-keypad", "componentId.textKeypad");
		components.put("scene-button", "componentId.sceneButton");
		components.put("forced-button", "componentId.forcedButton");
		components.put("color-control", "componentId.color");
	}

	/**
	 * The source of the project model and the address tree. It is set once in the constructor and
	 * used by every read.
	 */
	private ProjectController controller;

	/**
	 * Fetched again from the controller at the start of each read, so every addNode call and
	 * finder goes to the model that is current at that moment.
	 */
	private ProjectModel model;

	// Image resource names and the parameters that take the images.
	private Map<String, Parameter> imageParameters = new LinkedHashMap<String, Parameter>();

	// References to other nodes: node, parameter id, kind, key. Resolved once every node exists.
	private List references = new ArrayList();

	/**
	 * Holds only the controller. The model is taken later, inside read, so one reader follows the
	 * controller's model across reads.
	 */
	public ProjectXmlReader(ProjectController controller) {
		this.controller = controller;
	}

	/**
	 * Reads a document into the node: a config root into the project root given, any other root,
	 * one section as writeSection writes it, into that node, whose links are dropped first. A missing
	 * or unreadable version throws ProjectVersionException(null), a later one ProjectVersionException
	 * with that version.
	 */
	public final void read(InputStream in, ConfigNode node) throws Exception {
		// Must come before any reader method runs, because each one that adds list children uses
		// this.model.addNode.
		this.model = this.controller.getProjectModel();
		// The whole stream is parsed into a DOM before any node is changed, so a document that
		// cannot be parsed throws before the project or the pasted node is touched.
		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		if ("config".equals(root.getTagName())) {
			// The version is checked before readProject, so a file that is rejected changes
			// nothing. The check applies only to a config root: a pasted section carries no
			// version.
			checkVersion(text(root, "version"));
			readProject(root, node);
		} else {
			// readObjectBody only adds the links a datapoint lacks. Without this step, the
			// addresses already on the pasted node's datapoints would stay next to the ones in the
			// document.
			unlink(node);
			readSection(root, node);
		}
		// Runs after both paths, since scenes, zones, maps, GSM actions, cameras and NTCs referred
		// to by key exist only once their lists have been read.
		resolveReferences();
	}

	/**
	 * The image parameters met while reading, by the resource name config.xml gives their image.
	 */
	public final Map<String, Parameter> getParameters() {
		// Returns the live map and not a copy. Since read never clears it, resource names from
		// earlier reads stay. A resource name met twice keeps the later parameter but its first
		// place in the order.
		return imageParameters;
	}

	private static void checkVersion(String version) throws ProjectVersionException {
		// A config root without a version element gives a null text here, which is reported the
		// same way as an unreadable version.
		if (version == null) {
			throw new ProjectVersionException(null);
		}
		final boolean later;
		// later is assigned inside the try, so an IllegalArgumentException from parsing the
		// version is told apart from a version that parses but is too new.
		try {
			later = KnxVersion.isAboveLatest(version);
		} catch (IllegalArgumentException e) {
			// An unparseable version is reported as "No project version", the same as a missing
			// one, and not with the text it had.
			throw new ProjectVersionException(null);
		}
		if (later) {
			throw new ProjectVersionException(version);
		}
	}

	/**
	 * The inverse of writeSection: the root element's name tells what the node is.
	 */
	private void readSection(Element e, ConfigNode node) {
		// The tag decides the node's kind. A tag that matches no branch leaves the node unchanged
		// apart from the links that unlink has already dropped.
		final String name = e.getTagName();
		if ("section".equals(name)) {
			this.readPage(e, node);
		} else if (components.containsKey(name)) {
			this.readComponent(e, node);
		} else if ("room-thermostat".equals(name)) {
			this.readRoomThermostat(e, node);
		} else if ("gate".equals(name)) {
			this.readLogicGate(e, node);
		} else if ("mux".equals(name) || "demux".equals(name)) {
			this.readMultiplexer(e, node);
		} else if ("delayer".equals(name)) {
			this.readDelayer(e, node);
		} else if ("comparator".equals(name)) {
			this.readComparator(e, node);
		} else if ("converter".equals(name)) {
			this.readConverter(e, node);
		} else if ("arithmetic".equals(name)) {
			this.readArithmeticFunc(e, node);
		}
	}

	private void readProject(Element root, ConfigNode project) throws Exception {
		// child returns null for a missing general element, and every helper below then treats
		// each of its values as absent: field sets null, and the OrDefault variants set their
		// defaults.
		final Element general = child(root, "general");
		this.field(project, "name", general, "name");
		// The platform's listener applies the platform to the model; the open in progress keeps it
		// from asking. The display's listener then applies the display size.
		this.fire(project, "platform", text(general, "platform"));
		this.fire(project, "display", text(general, "display"));

		final Element install = child(general, "install");
		// The default "true" maps through booleanFlags to FALSE. A file without resetSettings
		// therefore ends with keepSettings false.
		this.mappedOrDefault(project, "keepSettings", booleanFlags, install, "resetSettings", "true");
		final String keptSections = text(install, "keptSections");
		// An absent keptSections leaves all ten flags untouched. A present one, even an empty one,
		// sets each of them, true only when its letter appears.
		if (keptSections != null) {
			for (int i = 0; i < keepFlags.length; i++) {
				this.set(project, keepFlags[i], Boolean.valueOf(keptSections.indexOf(keepLetters.charAt(i)) >= 0));
			}
		}

		// The platform may have rebuilt general's sub-sections, so they are looked up only now.
		final Map sections = project.getSectionMap();
		// The map is read again after the platform has been fired, so the general section used
		// here is the one the platform set up.
		final ConfigNode generalSection = (ConfigNode)sections.get("sectionId.general");
		this.readGeneral(general, generalSection);

		// Special pages
		ConfigNode section = (ConfigNode)sections.get("sectionId.specialPages");
		final Element specialPages = child(root, "special-pages");
		final Element home = child(specialPages, "home");
		// Only records the resource name with its parameter. The parameter's value itself is not
		// set here; getParameters hands the pair out.
		this.image(section, "homePageBg", home, "background");
		this.mappedOrDefault(section, "initSession", booleanValues, home, "initSession", "false");
		this.mappedOrDefault(section, "gestures", booleanValues, home, "gestures", "false");
		// One reader per element: each object element name has its own counter, so the four
		// gesture names each start at their first element.
		final ObjectReader homeObjects = new ObjectReader(home);
		homeObjects.read(section, "specialPages.gestures.obj.u", "gesture-u-obj");
		homeObjects.read(section, "specialPages.gestures.obj.d", "gesture-d-obj");
		homeObjects.read(section, "specialPages.gestures.obj.l", "gesture-l-obj");
		homeObjects.read(section, "specialPages.gestures.obj.r", "gesture-r-obj");
		final Element access = child(specialPages, "special-pages-access");
		// fieldIfSet turns a missing level element into "", which accessLevels maps back to level
		// "0".
		for (int i = 0; i < accessParams.length; i++) {
			this.fieldIfSet(section, accessParams[i], access, accessNames[i]);
		}

		// Timers
		section = (ConfigNode)sections.get("sectionId.timers");
		// A missing timers element gives child null, and children returns an empty list for null,
		// so no timer nodes are added. The same holds for every list read this way.
		for (Iterator i = children(child(root, "timers"), "channel").iterator(); i.hasNext();) {
			// The node is added first and then filled, so readTimer works on a node that already
			// has the parameters and datapoints its section gives it.
			this.readTimer((Element)i.next(), this.model.addNode(section));
		}

		// Security
		final Element security = child(root, "security");
		final Map securitySections = ((ConfigNode)sections.get("sectionId.security")).getSectionMap();
		// Alarms and the presence simulator live under the security section's own section map and
		// not under the project's.
		this.readAlarms(child(security, "alarms"), (ConfigNode)securitySections.get("sectionId.alarms"));
		this.readPsim(child(security, "psim"), (ConfigNode)securitySections.get("sectionId.psim"));

		// Scenes
		this.readScenes(child(root, "scenes"), (ConfigNode)sections.get("sectionId.scenes"));

		// Logic functions, in the order of the file, each into its list
		final Map logic = ((ConfigNode)sections.get("sectionId.logic")).getSectionMap();
		// elements keeps document order and the tag picks the target list, so functions keep their
		// file order within each list. Tags that match no branch are skipped.
		for (Iterator i = elements(child(root, "logic-functions")).iterator(); i.hasNext();) {
			final Element function = (Element)i.next();
			final String name = function.getTagName();
			if ("gate".equals(name)) {
				this.readLogicGate(function, this.model.addNode((ConfigNode)logic.get("sectionId.logicGates")));
			} else if ("mux".equals(name) || "demux".equals(name)) {
				this.readMultiplexer(function, this.model.addNode((ConfigNode)logic.get("sectionId.multiplexers")));
			} else if ("delayer".equals(name)) {
				this.readDelayer(function, this.model.addNode((ConfigNode)logic.get("sectionId.delayers")));
			} else if ("comparator".equals(name)) {
				this.readComparator(function, this.model.addNode((ConfigNode)logic.get("sectionId.comparators")));
			} else if ("converter".equals(name)) {
				this.readConverter(function, this.model.addNode((ConfigNode)logic.get("sectionId.converters")));
			} else if ("arithmetic".equals(name)) {
				this.readArithmeticFunc(function, this.model.addNode((ConfigNode)logic.get("sectionId.arithmeticFuncs")));
			}
		}

		// Zones
		section = (ConfigNode)sections.get("sectionId.pages");
		// Each zone element becomes a node under the pages section, and each of its section
		// children becomes a page under that zone, in file order.
		for (Iterator i = children(child(root, "zones"), "zone").iterator(); i.hasNext();) {
			final Element zone = (Element)i.next();
			final ConfigNode zoneSection = this.model.addNode(section);
			this.field(zoneSection, "name", zone, "name");
			this.image(zoneSection, "zoneBg", zone, "background");
			for (Iterator p = children(zone, "section").iterator(); p.hasNext();) {
				// The page node is added before readPage fires its layout, which is what creates
				// the page's components.
				this.readPage((Element)p.next(), this.model.addNode(zoneSection));
			}
		}

		// Maps
		this.readMaps(child(root, "maps"), (ConfigNode)sections.get("sectionId.maps"));

		// GSM
		section = (ConfigNode)sections.get("sectionId.gsm");
		final Element gsm = child(root, "gsm");
		// mapped with no default: a missing gsm element sets enabled, countryCode and trunkPrefix
		// to null.
		this.mapped(section, "enabled", booleanValues, gsm, "enabled");
		this.field(section, "countryCode", gsm, "countryCode");
		this.field(section, "trunkPrefix", gsm, "trunkPrefix");
		final Map gsmSections = section.getSectionMap();
		this.readGsmActions(child(gsm, "actions"), (ConfigNode)gsmSections.get("sectionId.gsmActions"));
		// false skips the subject element, which only e-mail notifications carry.
		this.readNotifications(child(gsm, "notifications"), (ConfigNode)gsmSections.get("sectionId.gsmNotifications"), false);

		// Door phone
		this.readDoorPhones(root, (ConfigNode)sections.get("sectionId.doorPhone"));

		// Shared variables, there when the file was written with the shared vars feature on
		final Element sharedVars = child(root, "shared-vars");
		// Without a shared-vars element the shared variables section keeps whatever values it
		// already had.
		if (sharedVars != null) {
			section = (ConfigNode)sections.get("sectionId.sharedVars");
			this.mapped(section, "enabled", booleanValues, sharedVars, "enabled");
			this.field(section, "ipAddress", sharedVars, "serverIpAddress");
			this.field(section, "protocol", sharedVars, "serverProtocol");
			final ConfigNode objs = section.getSectionMap().get("sectionId.sharedVarObjs");
			for (Iterator i = children(child(sharedVars, "shared-var-objs"), "shared-var-obj").iterator(); i.hasNext();) {
				final Element obj = (Element)i.next();
				final ConfigNode node = this.model.addNode(objs);
				this.field(node, "name", obj, "name");
				this.field(node, "remoteId", obj, "remoteId");
				this.field(node, "action", obj, "action");
				this.mapped(node, "requestInitialState", booleanValues, obj, "requestInitialState");
				// The new node's first child is taken as its datapoint, and it gets the element's
				// flags and addresses.
				this.readObjectBody((DatapointNode)node.getChildAt(0), obj);
			}
		}

		this.readCameras(child(root, "cameras"), (ConfigNode)sections.get("sectionId.cameras"));

		// E-mail; its enabled element follows from the notifications
		section = (ConfigNode)sections.get("sectionId.email");
		final Element email = child(root, "email");
		this.field(section, "smtpHost", email, "smtpHost");
		this.field(section, "smtpPort", email, "smtpPort");
		this.mapped(section, "smtpAuth", booleanValues, email, "smtpAuth");
		this.field(section, "smtpUsername", email, "smtpUsername");
		this.field(section, "smtpPassword", email, "smtpPassword");
		this.field(section, "smtpEncryption", email, "smtpEncryption");
		this.field(section, "emailFrom", email, "emailFrom");
		this.field(section, "emailTo", email, "emailTo");
		// true makes readNotifications decode each notification's subj element.
		this.readNotifications(child(email, "notifications"),
				section.getSectionMap().get("sectionId.emailNotifications"), true);
	}

	private void readGeneral(Element e, ConfigNode general) {
		final Element comms = child(e, "comms");
		// Absent elements get these defaults, so a startupRate or sceneRate left out of the file
		// comes back as "20".
		this.fieldOrDefault(general, "startupDelay", comms, "startupDelay", "0");
		this.fieldOrDefault(general, "startupRate", comms, "startupRate", "20");
		this.fieldOrDefault(general, "sceneRate", comms, "sceneRate", "20");

		final Element time = child(e, "time");
		// The default "0" maps back to "never" through dateRates. The timeRate default maps the
		// same way through timeRates.
		this.mappedOrDefault(general, "dateRate", dateRates, time, "dateRate", "0");
		this.mappedOrDefault(general, "timeRate", timeRates, time, "timeRate", "0");
		// The file's synchronize element feeds the externalDateTime parameter. Its default "false"
		// maps to Boolean.FALSE.
		this.mappedOrDefault(general, "externalDateTime", synchronizeValues, time, "synchronize", "false");
		final ObjectReader timeObjects = new ObjectReader(time);
		// Each of the four names is different, so each datapoint takes the first element of its
		// own name.
		timeObjects.read(general, "general.obj.date.o", "date-obj");
		timeObjects.read(general, "general.obj.time.o", "time-obj");
		timeObjects.read(general, "general.obj.date.i", "external-date-obj");
		timeObjects.read(general, "general.obj.time.i", "external-time-obj");

		final Element ui = child(e, "ui");
		// Defaults for a file that leaves these out. webUserLogin and webUserPassword, read with
		// field, become null instead.
		this.fieldOrDefault(general, "language", ui, "defaultLanguage", "es_ES");
		this.fieldOrDefault(general, "longPress", ui, "longPress", "100");
		this.fieldOrDefault(general, "pageNames", ui, "pageNames", "zones");
		this.fieldOrDefault(general, "level1Password", ui, "level1Password", "1111");
		this.fieldOrDefault(general, "level2Password", ui, "level2Password", "2222");
		this.fieldOrDefault(general, "level3Password", ui, "level3Password", "3333");
		this.fieldOrDefault(general, "level4Password", ui, "level4Password", "4444");
		this.field(general, "webUserLogin", ui, "webUserLogin");
		this.field(general, "webUserPassword", ui, "webUserPassword");
		this.mapped(general, "webServerEnabled", booleanValues, ui, "webServerEnabled");
		this.fieldOrDefault(general, "webServerPort", ui, "webServerPort", "80");

		// The thermostats come first: a thermostat's sensor decides the inputs' internal temperature
		// object.
		final Map generalChildren = general.getSectionMap();
		final Element thermostats = child(e, "room-thermostats");
		// The room-thermostat elements come from a room-thermostats wrapper when there is one, and
		// otherwise straight from the general element.
		this.readRoomThermostats(children(thermostats != null ? thermostats : e, "room-thermostat"),
				(ConfigNode)generalChildren.get("sectionId.roomThermostats"));

		final ConfigNode inputs = (ConfigNode)generalChildren.get("sectionId.inputs");
		final Element inputsElement = child(e, "inputs");
		// Inputs are read only when the platform has an inputs section and the file has an inputs
		// element. Otherwise the section stays as the platform set it up.
		if (inputs != null && inputsElement != null) {
			this.readInputs(inputsElement, inputs);
		}

		final Element doorBell = child(e, "door-bell");
		// doorBell is true exactly when the element is there.
		this.set(general, "doorBell", Boolean.valueOf(doorBell != null));
		// For a missing door-bell element the reader has no elements, so the datapoint keeps no
		// new links.
		new ObjectReader(doorBell).read(general, "general.obj.doorBell", "door-bell-obj");
	}

	/**
	 * The section's count parameter makes the thermostats, or its on/off parameter where the platform
	 * has one thermostat.
	 */
	private void readRoomThermostats(List elements, ConfigNode section) {
		final Parameter count = section.getParameter("roomThermostats");
		// The count parameter is used when it is visible or when there is no on/off parameter.
		// Three elements fire "3", and the listener makes that many thermostats.
		if (count != null && (count.isVisible() || section.getParameter("rtEnabled") == null)) {
			this.fire(section, "roomThermostats", String.valueOf(elements.size()));
		} else {
			// The single-thermostat form: true when the file has any room-thermostat element.
			this.fire(section, "rtEnabled", Boolean.valueOf(!elements.isEmpty()));
		}
		// Bounded by both counts. Elements beyond the children the listener made are ignored, and
		// children beyond the elements keep their values.
		for (int i = 0; i < elements.size() && i < section.getChildCount(); i++) {
			this.readRoomThermostat((Element)elements.get(i), section.getChildAt(i));
		}
	}

	private void readRoomThermostat(Element e, ConfigNode node) {
		this.fieldOrDefault(node, "name", e, "name", "");
		this.field(node, "hysteresis", e, "hysteresis");
		this.mapped(node, "mMode", machineModes, e, "machineMode");
		String sensorType = text(e, "sensorType");
		// The writer gives every internal sensor as "internal"; it comes back as the first internal
		// option.
		if ("internal".equals(sensorType)) {
			// With the prefix "internal" and nothing excluded, this gives the first option that
			// starts with "internal", or "internal" itself when there is none.
			sensorType = firstOption(node, "sensorType", "internal");
		}
		this.set(node, "sensorType", sensorType);
		// The channel text is kept as a key and resolved later through findNtcByChannel. A missing
		// channel goes the null-key way in resolveReferences.
		this.reference(node, "ntcChannel", "ntc", text(e, "channel"));

		final ObjectReader objects = new ObjectReader(e);
		objects.read(node, "general.roomThermostat.obj.activate", "activate-obj");
		objects.read(node, "general.roomThermostat.obj.targetTemp", "target-temp-obj");
		objects.read(node, "general.roomThermostat.obj.heatMode", "heat-mmode-obj");
		objects.read(node, "general.roomThermostat.obj.coolMode", "cool-mmode-obj");
		objects.read(node, "general.roomThermostat.obj.hcMode", "hc-mmode-obj");
		objects.read(node, "general.roomThermostat.obj.heat", "heat-obj");
		objects.read(node, "general.roomThermostat.obj.cool", "cool-obj");
		objects.read(node, "general.roomThermostat.obj.remoteTemp", "remote-temp-obj");
		objects.read(node, "general.roomThermostat.obj.internalTemp", "internal-temp-obj");
	}

	/**
	 * Each input's channel parameter makes its node, names it and lists a temperature input among
	 * the NTCs, as when the user picks the input's type.
	 */
	private void readInputs(Element e, ConfigNode section) {
		final DatapointNode tempObj = section.getDatapoint("general.roomThermostat.obj.internalTemp");
		// When the thermostat section holds the internal temperature datapoint, only the first
		// input element's temp-obj is read into it and no input nodes are touched.
		if (tempObj != null) {
			new ObjectReader(child(e, "input")).read(tempObj, "temp-obj");
			return;
		}
		for (Iterator i = children(e, "input").iterator(); i.hasNext();) {
			final Element input = (Element)i.next();
			final String channel = text(input, "channel");
			final String type = text(input, "type");
			// The channel text names the parameter: channel "3" fires parameter input3 with the
			// input's type, and its listener makes the node that the loop below looks for.
			this.fire(section, "input" + channel, type);
			ConfigNode node = null;
			// Takes the first child whose channel value equals the element's channel text.
			for (Enumeration c = section.children(); c.hasMoreElements();) {
				final ConfigNode child = (ConfigNode)c.nextElement();
				if (channel.equals(child.getValue("channel"))) {
					node = child;
					break;
				}
			}
			this.fieldOrDefault(node, "switchOff", input, "offAction", "");
			this.fieldOrDefault(node, "switchOn", input, "onAction", "");
			this.fieldOrDefault(node, "shortPress", input, "shortPressAction", "");
			this.fieldOrDefault(node, "longPress", input, "longPressAction", "");
			if ("pushbutton".equals(type)) {
				// Written in units 100 times smaller than stored
				this.set(node, "longPressTime", String.valueOf(Integer.parseInt(text(input, "longPressTime")) / 100));
			} else if ("temp".equals(type)) {
				// Only a temperature input carries tempName and tempEnabled. A push button instead
				// carries the converted long press time above.
				this.field(node, "tempName", input, "tempName");
				this.field(node, "tempEnabled", input, "tempEnabled");
			}
			final ObjectReader objects = new ObjectReader(input);
			objects.read(node, "general.input.obj.switchOn", "switch-on-obj");
			objects.read(node, "general.input.obj.switchOff", "switch-off-obj");
			objects.read(node, "general.input.obj.shortPress", "pushbutton-short-obj");
			objects.read(node, "general.input.obj.longPress", "pushbutton-long-obj");
			objects.read(node, "general.input.obj.temp", "temp-obj");
		}
	}

	private void readTimer(Element e, ConfigNode node) {
		this.fieldOrDefault(node, "name", e, "name", "");
		// The default "" is in no channelModes entry, so unmap returns "" itself and mode is set
		// to the empty string.
		this.mappedOrDefault(node, "mode", channelModes, e, "mode", "");
		final ObjectReader objects = new ObjectReader(e);
		// mode is read back from the node, so the branch follows the value that was just set and
		// not the raw element text.
		if ("commObj".equals(node.getValue("mode"))) {
			final String dpt = text(e, "type");
			this.fire(node, "dpt", dpt);
			// Only the exact text "true" turns named actions on. An absent element gives false.
			final boolean namedActions = "true".equals(text(e, "namedActions"));
			this.set(node, "namedActions", Boolean.valueOf(namedActions));
			if (!"DPT1".equals(dpt)) {
				// A DPT1 value has no format or limits. Named actions drop the limits and keep the
				// format only for DPT5. So DPT5 with named actions reads a format and options but
				// no limits.
				if (!namedActions || "DPT5".equals(dpt)) {
					this.readDataFormat(e, node);
				}
				if (!namedActions) {
					this.readLimits(e, node);
				}
			}
			if (namedActions) {
				this.readOptions(e, node);
			}
			// read skips a datapoint the node lacks without counting it. Whichever of the three
			// the node has therefore takes the first value-obj, and a second one present takes the
			// next.
			objects.read(node, "attrib.object.id.accionamiento", "value-obj");
			objects.read(node, "attrib.object.id.envio.valor.byte", "value-obj");
			objects.read(node, "attrib.object.id.envio.valor.bytes", "value-obj");
		}
		// Read in every mode, also for a scene channel.
		objects.read(node, "attrib.object.id.habilitar.canal", "enable-obj");
	}

	private void readAlarms(Element e, ConfigNode alarms) {
		for (Iterator i = children(e, "alarm").iterator(); i.hasNext();) {
			final Element alarm = (Element)i.next();
			final ConfigNode node = this.model.addNode(alarms);
			this.field(node, "name", alarm, "name");
			this.field(node, "text", alarm, "text");
			// polarity "1" maps back to "normal", and the sound and manualAck defaults "true" to
			// Boolean.TRUE.
			this.mappedOrDefault(node, "polarity", polarities, alarm, "polarity", "1");
			this.mappedOrDefault(node, "sound", booleanValues, alarm, "sound", "true");
			this.mappedOrDefault(node, "manualAck", booleanValues, alarm, "manualAck", "true");
			this.mappedOrDefault(node, "sendOnAck", sendOnAckValues, alarm, "sendOnAck", "none");
			this.mappedOrDefault(node, "externalAck", externalAckValues, alarm, "externalAck", "none");
			this.mapped(node, "offRequired", booleanValues, alarm, "offRequired");
			// The reappearance time is only read when offRequired was set to TRUE just above. Its
			// default "0" maps to "never".
			if (Boolean.TRUE.equals(node.getValue("offRequired"))) {
				this.mappedOrDefault(node, "reappearance", reappearanceValues, alarm, "reappearanceTime", "0");
			}
			final ObjectReader objects = new ObjectReader(alarm);
			objects.read(node, "alarm.obj.state", "state-obj");
			objects.read(node, "alarm.obj.ack", "ack-obj");
			objects.read(node, "alarm.obj.externalAck", "external-ack-obj");
		}
	}

	private void readPsim(Element e, ConfigNode psim) {
		// These two flags follow from which object elements are present, not from an element of
		// their own.
		this.set(psim, "activateObj", Boolean.valueOf(child(e, "control-obj") != null));
		this.set(psim, "runningObjs",
				Boolean.valueOf(child(e, "day-running-obj") != null || child(e, "night-running-obj") != null));
		final ObjectReader objects = new ObjectReader(e);
		objects.read(psim, "psim.obj.activate", "control-obj");
		objects.read(psim, "psim.obj.dayRunning", "day-running-obj");
		objects.read(psim, "psim.obj.nightRunning", "night-running-obj");

		final ConfigNode psimObjs = psim.getSectionMap().get("sectionId.psimObjs");
		for (Iterator i = children(child(e, "psim-objs"), "psim-obj").iterator(); i.hasNext();) {
			final Element obj = (Element)i.next();
			final ConfigNode node = this.model.addNode(psimObjs);
			this.field(node, "name", obj, "name");
			// day and night are true only for the exact text "true". Both true give dayNight.
			final boolean day = "true".equals(text(obj, "day"));
			final boolean night = "true".equals(text(obj, "night"));
			final String schedule;
			if (day && night) {
				schedule = "psimObj.schedule.dayNight";
			} else if (day) {
				schedule = "psimObj.schedule.day";
			} else if (night) {
				schedule = "psimObj.schedule.night";
			} else {
				// With neither flag set, the schedule is the first option other than the three day
				// and night ones. When there is none it keeps the parameter's current value.
				schedule = firstOption(node, "psimObj.schedule", null, "psimObj.schedule.day", "psimObj.schedule.night",
						"psimObj.schedule.dayNight");
			}
			this.set(node, "psimObj.schedule", schedule);
			this.readObjectBody((DatapointNode)node.getChildAt(0), obj);
		}
	}

	private void readScenes(Element e, ConfigNode scenes) {
		// The listener publishes the flag as scenes.editable.
		this.fire(scenes, "editable", Boolean.valueOf(text(e, "editable")));
		this.reference(scenes, "startupScene", "scene", text(e, "startupScene"));
		final Element control = child(e, "control-obj");
		// remoteMemorize and the control object are only read when a control-obj element exists.
		// Otherwise both keep their values.
		if (control != null) {
			this.mapped(scenes, "remoteMemorize", booleanValues, control, "memorize");
			new ObjectReader(e).read(scenes, "scenes.obj.sceneControl", "control-obj");
		}

		final Map sceneSections = scenes.getSectionMap();
		final ConfigNode sceneObjs = (ConfigNode)sceneSections.get("sectionId.sceneObjs");
		for (Iterator i = children(child(e, "scene-objs"), "scene-obj").iterator(); i.hasNext();) {
			final Element obj = (Element)i.next();
			final ConfigNode node = this.model.addNode(sceneObjs);
			this.field(node, "name", obj, "name");
			// dpt and format go through their listeners, which give the object its editor type.
			this.fire(node, "dpt", text(obj, "type"));
			// A missing format element gives "", which no formats entry holds and so is fired as
			// "". "percent" gives "100".
			this.fire(node, "format", unmap(formats, textOr(obj, "format", "")));
			// The default "true" maps through booleanFlags to FALSE, so an object without memorize
			// is not ignored when memorizing.
			this.mappedOrDefault(node, "ignoreMemorize", booleanFlags, obj, "memorize", "true");
			this.readObjectBody((DatapointNode)node.getChildAt(0), obj);
		}

		final ConfigNode sceneDefs = (ConfigNode)sceneSections.get("sectionId.sceneDefs");
		for (Iterator i = children(child(e, "scene-defs"), "scene").iterator(); i.hasNext();) {
			final Element scene = (Element)i.next();
			final ConfigNode node = this.model.addNode(sceneDefs);
			this.fieldOrDefault(node, "name", scene, "name", "");
			final ParameterScene definition = (ParameterScene)node.getParameter("definition");
			// Included objects and their values first, then the objects excluded from the scene
			// from nobjs and nvalues.
			readSceneObjects(definition, text(scene, "objs"), text(scene, "values"), true);
			readSceneObjects(definition, text(scene, "nobjs"), text(scene, "nvalues"), false);
		}
	}

	/**
	 * objs names scene objects by the writer's index, values gives the value of each.
	 */
	private static void readSceneObjects(ParameterScene definition, String objs, String values, boolean included) {
		// Null or empty objs means no objects of that kind, and values is then not read at all.
		if (objs == null || objs.length() == 0) {
			return;
		}
		final String[] indexes = objs.split(",");
		final String[] texts = values.split(",");
		// indexes[k] pairs with texts[k]. Every definition entry whose instance index matches gets
		// the value. For example, objs "0,2" and values "255,10" with entry 0 of editor type
		// PERCENT set entry 0 to "100" and the entry with index 2 to "10".
		for (int k = 0; k < indexes.length; k++) {
			final int index = Integer.parseInt(indexes[k]);
			for (int obj = 0; obj < definition.getSize(); obj++) {
				if (definition.getObjInstanceIndex(obj) == index) {
					definition.setIncludedInScene(obj, included);
					definition.setInitialValue(obj, unscale(texts[k], definition.getEditorType(obj)));
				}
			}
		}
	}

	private void readLogicGate(Element e, ConfigNode node) {
		this.field(node, "name", e, "name");
		this.mapped(node, "op", gateOps, e, "op");
		this.field(node, "inputs", e, "inputs");
		this.mappedOrDefault(node, "filter", filters, e, "filter", "none");
		this.mappedOrDefault(node, "sendOnInput", booleanValues, e, "sendOnInput", "true");
		// The inputs element is parsed again here as a number, which needs it to be present and
		// numeric.
		final int inputs = Integer.parseInt(text(e, "inputs"));
		// A single-input gate has no trigger mask to read.
		if (inputs > 1) {
			this.readTriggerMask(e, node, inputs);
		}
		final ObjectReader objects = new ObjectReader(e);
		// Every input datapoint, in list order, takes the next input-obj element.
		objects.read(node.getDatapointList("logicFunction.obj.input"), "input-obj");
		objects.read(node, "logicFunction.obj.output", "output-obj");
		this.readLockObj(e, node, "logicFunction.obj.lock");
	}

	private void readMultiplexer(Element e, ConfigNode node) {
		this.field(node, "name", e, "name");
		// The op element decides mux or demux. The element's own tag is not used here.
		this.mapped(node, "op", muxOps, e, "op");
		// Set with its event before the objects are read, since the control datapoints and their
		// sizes are read from the node afterwards.
		this.fire(node, "dpt", text(e, "type"));
		this.mappedOrDefault(node, "sendOnControl", booleanValues, e, "sendOnControl", "false");
		final ObjectReader objects = new ObjectReader(e);
		objects.read(node.getDatapointList("logicFunction.obj.input"), "input-obj");
		objects.read(node.getDatapointList("logicFunction.obj.output"), "output-obj");
		// Single-bit controls are numbered, wider ones share one name.
		int count = 0;
		for (Iterator o = node.getDatapointList("mux.obj.control").iterator(); o.hasNext();) {
			final DatapointNode control = (DatapointNode)o.next();
			// Two 1-bit controls read control0-obj and control1-obj. A control of any other width
			// reads control-obj, and each further one takes the next element of that name.
			objects.read(control, control.getSize().getBitCount() == 1 ? "control" + (count++) + "-obj" : "control-obj");
		}
		this.readLockObj(e, node, "logicFunction.obj.lock");
	}

	private void readComparator(Element e, ConfigNode node) {
		this.field(node, "name", e, "name");
		// An op outside comparatorOps, and the default "", is set as its own text.
		this.mappedOrDefault(node, "op", comparatorOps, e, "op", "");
		this.fieldOrDefault(node, "objs", e, "objs", "2o");
		this.fire(node, "dpt", text(e, "type"));
		this.fire(node, "format", unmap(formats, textOr(e, "format", "")));
		this.mappedOrDefault(node, "sendOnInput", booleanValues, e, "sendOnInput", "true");
		this.fieldOrDefault(node, "hysteresis", e, "hysteresis", "0");
		this.fieldOrDefault(node, "threshold", e, "threshold", "0");
		// The elements are named "true" and "false". Their defaults "1" and "0" map back to "on"
		// and "off".
		this.mappedOrDefault(node, "actionTrue", comparatorActions, e, "true", "1");
		this.mappedOrDefault(node, "actionFalse", comparatorActions, e, "false", "0");
		// A comparison against a constant (1o1c) reads the constant from valueB. Otherwise both
		// inputs are objects and may have a trigger mask.
		if ("1o1c".equals(node.getValue("objs"))) {
			this.readTelegram(e, node, "valueB");
		} else {
			this.readTriggerMask(e, node, 2);
		}
		final ObjectReader objects = new ObjectReader(e);
		objects.read(node.getDatapointList("comparator.obj.input"), "input-obj");
		objects.read(node, "logicFunction.obj.output", "output-obj");
		this.readLockObj(e, node, "logicFunction.obj.lock");
	}

	private void readDelayer(Element e, ConfigNode node) {
		this.field(node, "name", e, "name");
		// mapped without a default, so a missing delayBase or cancelOnNext sets null.
		this.mapped(node, "base", delayBases, e, "delayBase");
		this.mapped(node, "newEvent", cancelOnNextValues, e, "cancelOnNext");
		this.field(node, "factor", e, "delayFactor");
		// dpt is set with its event before the input and output objects are read.
		this.fire(node, "dpt", text(e, "type"));
		final ObjectReader objects = new ObjectReader(e);
		objects.read(node, "logicFunction.obj.input", "input-obj");
		objects.read(node, "logicFunction.obj.output", "output-obj");
		this.readLockObj(e, node, "logicFunction.obj.lock");
	}

	/**
	 * A source type is written by numeric converters only; the others are of the type's other option.
	 */
	private void readConverter(Element e, ConfigNode node) {
		this.field(node, "name", e, "name");
		final String fromType = text(e, "fromType");
		// A fromType element marks a numeric converter. Without it the type is the first option
		// other than "numeric", or the current value when there is none.
		this.set(node, "type", fromType != null ? "numeric" : firstOption(node, "type", null, "numeric"));
		// Set before the telegram values, since readTelegram decides on scaling from the node's
		// dpt.
		this.fire(node, "dpt", text(e, "type"));
		if (fromType != null) {
			// A numeric converter reads only its source dpt. The other kinds read a format and two
			// fixed values.
			this.set(node, "fromDpt", fromType);
		} else {
			this.fire(node, "format", unmap(formats, textOr(e, "format", "")));
			this.readTelegram(e, node, "value0");
			this.readTelegram(e, node, "value1");
		}
		final ObjectReader objects = new ObjectReader(e);
		objects.read(node, "logicFunction.obj.input", "input-obj");
		objects.read(node, "logicFunction.obj.output", "output-obj");
		this.readLockObj(e, node, "logicFunction.obj.lock");
	}

	private void readArithmeticFunc(Element e, ConfigNode node) {
		this.field(node, "name", e, "name");
		// Set as the text itself, with no table.
		this.field(node, "op", e, "op");
		this.fieldOrDefault(node, "objs", e, "objs", "2o");
		this.fire(node, "dpt", text(e, "type"));
		this.fire(node, "format", unmap(formats, textOr(e, "format", "")));
		this.mappedOrDefault(node, "sendOnInput", booleanValues, e, "sendOnInput", "true");
		if ("1o1c".equals(node.getValue("objs"))) {
			// Scaled by the editor type alone, whatever the dpt
			final ParameterTelegram valueB = (ParameterTelegram)node.getParameter("valueB");
			// With editor type PERCENT a stored "255" becomes "100". Any other editor type keeps
			// the text.
			this.set(node, "valueB", unscale(text(e, "valueB"), valueB.getEditorType()));
		} else {
			// Two inputs means a trigger mask may apply.
			this.readTriggerMask(e, node, 2);
		}
		final ObjectReader objects = new ObjectReader(e);
		objects.read(node.getDatapointList("arithmetic.obj.input"), "input-obj");
		objects.read(node, "logicFunction.obj.output", "output-obj");
		this.readLockObj(e, node, "logicFunction.obj.lock");
	}

	private void readLockObj(Element e, ConfigNode node, String objId) {
		final Element lock = child(e, "lock-obj");
		// The lock flag follows the presence of lock-obj. Without it the lock settings keep their
		// values.
		this.set(node, "lock", Boolean.valueOf(lock != null));
		if (lock != null) {
			this.mappedOrDefault(node, "sendOnUnlock", booleanValues, lock, "sendOnUnlock", "false");
			// lockValue "1" maps back to "on".
			this.mappedOrDefault(node, "lockValue", lockValues, lock, "lockValue", "1");
			// The reader works on the function element and not the lock element, since lock-obj is
			// that element's child.
			new ObjectReader(e).read(node, objId, "lock-obj");
		}
	}

	/**
	 * A mask means selective triggering, bit n for input n+1.
	 */
	private void readTriggerMask(Element e, ConfigNode node, int inputs) {
		final String mask = text(e, "triggerMask");
		// selectiveTrigger is true exactly when a mask is present. Without one the trigger
		// parameters are left alone.
		this.set(node, "selectiveTrigger", Boolean.valueOf(mask != null));
		if (mask != null) {
			final int triggerMask = Integer.parseInt(mask);
			for (int input = 0; input < inputs; input++) {
				// Shift binds before &, so this tests bit input. A mask of 5 with three inputs
				// gives trigger1 "1", trigger2 "0" and trigger3 "1".
				this.set(node, "trigger" + (input + 1), (triggerMask & 1 << input) != 0 ? "1" : "0");
			}
		}
	}

	/**
	 * The inverse of writeZone: the layout's listener makes the page's components, and each takes
	 * its element's type and settings.
	 */
	private void readPage(Element e, ConfigNode page) {
		this.field(page, "name", e, "name");
		this.fieldOrDefault(page, "icon", e, "icon", "");
		// An absent accessLevel maps back to level "0".
		this.fieldIfSet(page, "accessLevel", e, "accessLevel");

		// The platform shows one of the two layouts; the writer takes whichever has a value.
		final String layoutId = page.getParameter("layout").isVisible() ? "layout" : "layoutHeadless";
		final String type = text(e, "type");
		// hvac and control pages fire their layout. A page of any other type fires "undefined"
		// only when it already has children, so an empty page keeps its layout.
		if ("hvac".equals(type)) {
			this.fire(page, layoutId, "hvac");
		} else if ("control".equals(type)) {
			this.fire(page, layoutId, text(e, "layout"));
		} else if (page.getChildCount() > 0) {
			this.fire(page, layoutId, "undefined");
		}

		// index counts only component elements, so other child elements do not use up a page
		// child. Reading stops once every child the layout made has been filled.
		int index = 0;
		for (Iterator i = elements(e).iterator(); i.hasNext() && index < page.getChildCount();) {
			final Element component = (Element)i.next();
			if (components.containsKey(component.getTagName())) {
				this.readComponent(component, page.getChildAt(index++));
			}
		}
	}

	private void readComponent(Element e, ConfigNode node) {
		final String name = e.getTagName();
		// Callers only pass tag names that are keys of components, so typeId is not null here.
		final String typeId = (String)components.get(name);
		if (!typeId.equals(node.getTypeId())) {
			// The type's listener puts a node of that type in the old one's place.
			final ConfigNode parent = node.getParent();
			// The position is taken before the event, because the node is replaced and can only be
			// found again by its index.
			final int index = parent.getIndex(node);
			this.fire(node, "type", typeId);
			// The rest of the method works on the replacement node.
			node = parent.getChildAt(index);
		}

		final ObjectReader objects = new ObjectReader(e);
		if ("empty-control".equals(name)) {
			this.field(node, "name", e, "name");

		} else if ("indicator".equals(name) || "regulation".equals(name) || "number-keypad".equals(name)
				|| "text-keypad".equals(name)) {
			this.readSharedHeader(e, node);
			// Every datapoint of the node, in the map's order, takes the next value-obj element.
			objects.read(new ArrayList(node.getDatapointMap().values()), "value-obj");

		} else if ("push-button".equals(name)) {
			this.readSharedHeader(e, node);
			final String mode = text(e, "mode");
			// Each named mode reads its own value elements. Any other text is a toggle mode.
			if ("single".equals(mode)) {
				this.set(node, "mode", mode);
				this.field(node, "value", e, "value");
			} else if ("flank".equals(mode)) {
				this.set(node, "mode", mode);
				this.field(node, "pressValue", e, "pressValue");
				this.field(node, "releaseValue", e, "releaseValue");
			} else if ("press".equals(mode)) {
				this.set(node, "mode", mode);
				this.field(node, "shortPressValue", e, "shortPressValue");
				this.field(node, "longPressValue", e, "longPressValue");
			} else if ("options".equals(mode)) {
				this.set(node, "mode", mode);
			} else {
				// Toggle writes its toggle mode in the mode element
				this.set(node, "mode", "toggle");
				// "toggle-status" gives "status" and "toggle" gives "local". An absent mode
				// element also ends here and sets toggle to null.
				this.set(node, "toggle", unmap(toggleModes, mode));
			}
			objects.read(new ArrayList(node.getDatapointMap().values()), "value-obj");
			// Options are read in every mode. For options mode the line below then replaces the
			// option type that readOptions worked out.
			this.readOptions(e, node);
			if ("options".equals(mode)) {
				// "icon" maps back to "icon" and "text" to "text".
				this.set(node, "optionType", unmap(optionTypes, text(e, "options")));
			}

		} else if ("lamp".equals(name)) {
			this.field(node, "name", e, "name");
			// A dimmer writes its long press action as the mode.
			final String mode = text(e, "mode");
			// Any mode other than "simple", a missing one included, makes a dimmer whose long
			// press action is that mode text.
			this.set(node, "dimmer", Boolean.valueOf(!"simple".equals(mode)));
			if (!"simple".equals(mode)) {
				this.set(node, "longPress", mode);
			}
			objects.read(node, "attrib.variable.value.conmutacion", "switch-obj");
			objects.read(node, "lamp.obj.dim", "dimmer-obj");
			objects.read(node, "lamp.obj.value", "value-obj");
			objects.read(node, "lamp.obj.switchStatus", "switch-status-obj");
			objects.read(node, "lamp.obj.valueStatus", "value-status-obj");

		} else if ("blind".equals(name)) {
			this.field(node, "name", e, "name");
			objects.read(node, "blind.obj.move", "move-obj");
			objects.read(node, "blind.obj.step", "step-obj");
			objects.read(node, "blind.obj.value", "value-obj");
			objects.read(node, "blind.obj.upStatus", "up-status-obj");
			objects.read(node, "blind.obj.downStatus", "down-status-obj");
			objects.read(node, "blind.obj.valueStatus", "value-status-obj");

		} else if ("hvac".equals(name)) {
			this.readHvac(e, node);
			// The array holds id and name pairs. Ids that share a name, such as the two activate
			// ones, take successive elements of that name.
			for (int i = 0; i < hvacObjects.length; i += 2) {
				objects.read(node, hvacObjects[i], hvacObjects[i + 1]);
			}

		} else if ("scene-button".equals(name)) {
			this.field(node, "name", e, "name");
			// The id element's text is resolved as a scene key after the whole file has been read.
			this.reference(node, "attrib.parameter.id.escena.asociada", "scene", text(e, "id"));
			this.mappedOrDefault(node, "memorize", booleanValues, e, "memorize", "true");

		} else if ("forced-button".equals(name)) {
			this.field(node, "name", e, "name");
			final String status = text(e, "status");
			this.set(node, "status", status);
			final String[] states = { "UnforcedOff", "UnforcedOn", "ForcedOff", "ForcedOn" };
			for (int i = 0; i < states.length; i++) {
				// status is a prefix: for status "x" the four parameters xUnforcedOff to xForcedOn
				// are read from elements of the same names.
				this.field(node, status + states[i], e, status + states[i]);
			}
			objects.read(node, "attrib.variable.value.conmutacion", "switch-obj");
			objects.read(node, "attrib.object.id.accionamiento.forzado", "forced-obj");

		} else if ("color-control".equals(name)) {
			this.field(node, "name", e, "name");
			objects.read(node, "color.obj.rValue", "r-value-obj");
			objects.read(node, "color.obj.gValue", "g-value-obj");
			objects.read(node, "color.obj.bValue", "b-value-obj");
			objects.read(node, "color.obj.rValueStatus", "r-value-status-obj");
			objects.read(node, "color.obj.gValueStatus", "g-value-status-obj");
			objects.read(node, "color.obj.bValueStatus", "b-value-status-obj");
		}
	}

	private void readHvac(Element e, ConfigNode node) {
		// The cast holds because hvacTypes maps text to text, and unmap returns the text itself
		// when the table does not hold it.
		final String hvacType = (String)unmap(hvacTypes, text(e, "type"));
		this.set(node, "type", hvacType);
		int vendorModel = 0;
		if ("intesis".equals(hvacType)) {
			final String model = text(e, "model");
			this.set(node, "model-intesis", model);
			for (int i = 0; i < intesisModels.length; i++) {
				if (intesisModels[i].equals(model)) {
					// The position plus one becomes vendorModel. The chains below test these
					// numbers.
					vendorModel = i + 1;
				}
			}
		} else if ("irsc".equals(hvacType)) {
			// A missing version element gives "old".
			this.fieldOrDefault(node, "version-irsc", e, "version", "old");
		}

		// A missing element gives "", which leaves every flag read from it false.
		final String modeLetters = textOr(e, "machineModes", "");
		if ("standard".equals(hvacType)) {
			this.mapped(node, "tMode", thermostatModes, e, "thermostatMode");

		} else if ("hc".equals(hvacType) || "fancoil".equals(hvacType)) {
			// The letters "hc" set mModeHeat and mModeCool true and the other three false.
			this.setFlag(node, "mModeAuto", modeLetters, 'a');
			this.setFlag(node, "mModeHeat", modeLetters, 'h');
			this.setFlag(node, "mModeCool", modeLetters, 'c');
			this.setFlag(node, "mModeVent", modeLetters, 'v');
			this.setFlag(node, "mModeDry", modeLetters, 'd');
			this.mapped(node, "tMode", thermostatModes, e, "thermostatMode");
			this.mapped(node, "mMode", machineModes, e, "machineMode");

		} else if ("intesis".equals(hvacType)) {
			// Only the letters the model leaves to a flag come from one.
			if (vendorModel == 5) {
				this.setFlag(node, "mModeAuto", modeLetters, 'a');
			}
			if (vendorModel == 1 || vendorModel == 2) {
				this.setFlag(node, "mModeVent", modeLetters, 'v');
			}
			if (vendorModel == 2) {
				this.setFlag(node, "mModeHeat", modeLetters, 'h');
			}
			// p and q are read for every intesis model, unlike the flags above.
			this.setFlag(node, "mModeHeatPlus", modeLetters, 'p');
			this.setFlag(node, "mModeCoolPlus", modeLetters, 'q');

			// The auto flags show in their objects; model 1 also adds an "a" to the list.
			final boolean fanAuto = child(e, "fan-speed-auto-obj") != null || child(e, "fan-speed-auto-status-obj") != null;
			final boolean vaneAuto = child(e, "vane-auto-obj") != null || child(e, "vane-auto-status-obj") != null;
			String fanSpeeds = text(e, "fanSpeeds");
			this.set(node, "fanSpeed", Boolean.valueOf(fanSpeeds != null));
			this.set(node, "fanSpeedsAuto", Boolean.valueOf(fanAuto));
			if (fanSpeeds != null && (vendorModel == 1 || vendorModel == 4 || vendorModel == 5)) {
				if (vendorModel == 1 && fanAuto) {
					// For model 1 with auto fan speed, the last letter is the added "a": "123a"
					// becomes "123".
					fanSpeeds = fanSpeeds.substring(0, fanSpeeds.length() - 1);
				}
				this.set(node, "fanSpeeds", fanSpeeds);
			}
			String vanePos = text(e, "vanePos");
			this.set(node, "vanePos", Boolean.valueOf(vanePos != null));
			this.set(node, "vanePositionsAuto", Boolean.valueOf(vaneAuto));
			if (vanePos != null && vendorModel == 1) {
				// The positions, then "s", then "a" for auto
				vanePos = vanePos.substring(0, vanePos.length() - (vaneAuto ? 2 : 1));
				this.set(node, "vanePositions", vanePos);
			}
			// Only the presence of a vanePosH element counts here.
			this.set(node, "vanePosH", Boolean.valueOf(child(e, "vanePosH") != null));
		}

		// Absent limits come back as "".
		this.fieldOrDefault(node, "maxTargetTemp", e, "maxTargetTemp", "");
		this.fieldOrDefault(node, "minTargetTemp", e, "minTargetTemp", "");
		if (!"intesis".equals(hvacType)) {
			// Set as the text "true" or "false" from the presence of the element. Intesis units
			// keep the value they had.
			this.set(node, "alwaysEnabled", child(e, "alwaysEnabled") != null ? "true" : "false");
		}
	}

	private void setFlag(ConfigNode node, String param, String letters, char letter) {
		// True when the letter occurs anywhere in the string.
		this.set(node, param, Boolean.valueOf(letters.indexOf(letter) >= 0));
	}

	/**
	 * The inverse of writeSharedHeader. Several statuses write the same elements; where nothing
	 * tells them apart, the status is the first of them the node offers, the one the dpt suggests
	 * first.
	 */
	private void readSharedHeader(Element e, ConfigNode node) {
		final String dpt = text(e, "type");
		// The dpt is set with its event before the status is worked out, and offered reads the
		// node's status options only after that.
		this.fire(node, "dpt", dpt);
		this.field(node, "name", e, "name");

		final String written = text(e, "status");
		final String status;
		// Order matters: a text or icon element wins over the written status, because fixed text
		// and fixed icons are not named by the status element.
		if (child(e, "text") != null) {
			status = "fixedText";
			this.field(node, "attrib.variable.value.texto", e, "text");
		} else if (child(e, "icon") != null) {
			status = "fixedIcon";
			this.field(node, "attrib.parameter.id.icono", e, "icon");
		} else if ("bar".equals(written)) {
			status = "bar";
			this.readDataFormat(e, node);
		} else if ("icon".equals(written)) {
			status = "icon";
			this.fieldOrDefault(node, "attrib.parameter.id.icono.on", e, "iconOn", "");
			this.fieldOrDefault(node, "attrib.parameter.id.icono.off", e, "iconOff", "");
		} else if ("text".equals(written)) {
			// Text and number statuses both write "text". textOn and textOff mark text, and any
			// format element marks number.
			if (child(e, "textOn") != null || child(e, "textOff") != null) {
				status = "text";
			} else if (child(e, "fixed") != null || child(e, "gain") != null || child(e, "offset") != null
					|| child(e, "format") != null || child(e, "suffix") != null) {
				status = "number";
			} else {
				// DPT10 suggests time, DPT11 date, DPT4 and DPT16 freeText, and any other dpt
				// number. For DPT10, offered returns "time" when the node offers it, else the
				// first of the others it offers, else "time".
				final String first = "DPT10".equals(dpt) ? "time" : "DPT11".equals(dpt) ? "date"
						: "DPT4".equals(dpt) || "DPT16".equals(dpt) ? "freeText" : "number";
				status = offered(node, "status", first, "number", "text", "freeText", "date", "time");
			}
			if ("text".equals(status)) {
				this.fieldOrDefault(node, "attrib.parameter.id.texto.on", e, "textOn", "");
				this.fieldOrDefault(node, "attrib.parameter.id.texto.off", e, "textOff", "");
			} else if ("number".equals(status)) {
				this.readDataFormat(e, node);
			}
		} else {
			status = "none";
		}
		this.set(node, "status", status);

		// Limits the user turned on are written twice, the second time as *Send.
		this.set(node, "limits", Boolean.valueOf(child(e, "minSend") != null || child(e, "maxSend") != null
				|| child(e, "underflowTextSend") != null || child(e, "overflowTextSend") != null));
		// The plain limit elements are read whether or not the flag is set.
		this.readLimits(e, node);
	}

	/**
	 * The inverse of writeDataFormat: a fixed format (the DPT5 presets, whose scaling is fixed) or
	 * the scaling parameters, absent ones at the writer's defaults.
	 */
	private void readDataFormat(Element e, ConfigNode node) {
		final String fixed = text(e, "fixed");
		// "percent" fires format "100". A fixed format keeps the scaling parameters as they were.
		if (fixed != null) {
			this.fire(node, "format", unmap(formats, fixed));
			return;
		}
		if ("DPT5".equals(node.getValue("dpt"))) {
			// Without a fixed element, a DPT5 value gets a null format before its scaling
			// parameters are read.
			this.fire(node, "format", null);
		}
		this.set(node, "attrib.variable.id.ganancia", textOr(e, "gain", "1.0"));
		this.set(node, "attrib.variable.id.offset", textOr(e, "offset", "0"));
		// "#.##" is two decimals, "#" none
		final String format = textOr(e, "format", "#");
		final int point = format.indexOf('.');
		// "#.###" has its point at 1 in a string of length 5, giving 3 decimals. "#" gives 0.
		this.set(node, "attrib.variable.id.decimales", String.valueOf(point < 0 ? 0 : format.length() - point - 1));
		this.set(node, "attrib.variable.id.unidad", textOr(e, "suffix", ""));
	}

	private void readLimits(Element e, ConfigNode node) {
		// field sets null for any of the four elements that is absent.
		this.field(node, "attrib.parameter.id.limite.inferior", e, "min");
		this.field(node, "attrib.parameter.id.limite.superior", e, "max");
		this.field(node, "attrib.parameter.id.texto.error.inferior", e, "underflowText");
		this.field(node, "attrib.parameter.id.texto.error.superior", e, "overflowText");
	}

	/**
	 * Options are numbered from 1; an option with an icon makes the options icons.
	 */
	private void readOptions(Element e, ConfigNode node) {
		final List options = children(e, "option");
		// With no option elements the count and option type keep their values.
		if (options.isEmpty()) {
			return;
		}
		this.set(node, "options", String.valueOf(options.size()));
		String optionType = "text";
		for (int i = 0; i < options.size(); i++) {
			final Element option = (Element)options.get(i);
			// One option with an icon makes every option of the node an icon option.
			if (child(option, "icon") != null) {
				optionType = "icon";
			}
			// The i-th option element fills text(i+1), icon(i+1) and value(i+1), so the second
			// option fills text2, icon2 and value2.
			this.field(node, "text" + (i + 1), option, "text");
			this.field(node, "icon" + (i + 1), option, "icon");
			this.field(node, "value" + (i + 1), option, "value");
		}
		this.set(node, "optionType", optionType);
	}

	/**
	 * A fixed telegram value, scaled by its editor type except for the dpts written as they are.
	 */
	private void readTelegram(Element e, ConfigNode node, String param) {
		final String text = text(e, param);
		final String dpt = (String)node.getValue("dpt");
		// These dpts keep the written text. Every other dpt is unscaled by the telegram
		// parameter's editor type.
		if ("DPT1".equals(dpt) || "DPT2".equals(dpt) || "DPT3".equals(dpt) || "DPT4".equals(dpt)
				|| "DPT10".equals(dpt) || "DPT11".equals(dpt) || "DPT16".equals(dpt)) {
			this.set(node, param, text);
		} else {
			this.set(node, param, unscale(text, ((ParameterTelegram)node.getParameter(param)).getEditorType()));
		}
	}

	/**
	 * The inverse of formatScaled: editor type PERCENT maps 0..255 back onto 0..100, ANGLE onto
	 * 0..360.
	 */
	private static String unscale(String text, int editorType) {
		switch (editorType) {
		case EditorTypes.PERCENT:
			// Math.round on a float gives an int: 128 gives 50.196, so "50".
			return String.valueOf(Math.round(Float.parseFloat(text) * 100.0F / 255.0F));
		case EditorTypes.ANGLE:
			// 128 gives 180.7, so "181".
			return String.valueOf(Math.round(Float.parseFloat(text) * 360.0F / 255.0F));
		default:
			// Any other editor type, NONE included, returns the text unchanged.
			return text;
		}
	}

	private void readMaps(Element e, ConfigNode maps) {
		// A missing element gives "home".
		this.fieldOrDefault(maps, "backButton", e, "backButton", "home");
		for (Iterator i = children(e, "map").iterator(); i.hasNext();) {
			final Element map = (Element)i.next();
			final ConfigNode mapSection = this.model.addNode(maps);
			this.field(mapSection, "name", map, "name");
			this.image(mapSection, "image", map, "background");
			for (Iterator r = elements(map).iterator(); r.hasNext();) {
				final Element ref = (Element)r.next();
				final String name = ref.getTagName();
				// Only the three kinds of reference make areas. Any other child, such as name or
				// background, is skipped.
				if (!"empty-ref".equals(name) && !"map-ref".equals(name) && !"zone-ref".equals(name)) {
					continue;
				}
				// An area is added for each reference. An empty-ref gets no target reference.
				final ConfigNode area = this.model.addNode(mapSection);
				if ("map-ref".equals(name)) {
					this.reference(area, "target", "map", text(ref, "map"));
				} else if ("zone-ref".equals(name)) {
					this.reference(area, "target", "zone", text(ref, "zone"));
				}
				// The area's polygon is the one its map view shows, so it takes the points in place.
				final Polygon polygon = (Polygon)area.getValue("polygon");
				polygon.getPoints().clear();
				// "10,20; 30,40;" gives the points (10,20) and (30,40). The trimmed empty entry
				// after the last separator is skipped.
				final String[] points = text(ref, "polygon").split(";");
				for (int p = 0; p < points.length; p++) {
					final String point = points[p].trim();
					if (point.length() > 0) {
						final int comma = point.indexOf(',');
						polygon.getPoints().add(new Point(Integer.parseInt(point.substring(0, comma).trim()),
								Integer.parseInt(point.substring(comma + 1).trim())));
					}
				}
				// The same polygon object is set back, now holding the new points.
				this.set(area, "polygon", polygon);
				this.field(area, "name", ref, "name");
			}
		}

		final List shortcuts = children(e, "shortcut");
		if (!shortcuts.isEmpty()) {
			// The count is set only when there are shortcuts, and the shortcuts are numbered from
			// 1.
			this.set(maps, "shortcuts", String.valueOf(shortcuts.size()));
		}
		for (int i = 0; i < shortcuts.size(); i++) {
			final Element shortcut = (Element)shortcuts.get(i);
			this.field(maps, "shortcutIcon" + (i + 1), shortcut, "icon");
			// Each target is recorded as a zone key for resolveReferences.
			this.reference(maps, "shortcutTarget" + (i + 1), "zone", text(shortcut, "zone"));
		}
	}

	private void readGsmActions(Element e, ConfigNode actions) {
		// Recorded on the actions section itself and resolved once every action below has been
		// added.
		this.reference(actions, "callAction", "gsm", text(e, "callAction"));
		for (Iterator i = children(e, "action").iterator(); i.hasNext();) {
			final Element action = (Element)i.next();
			final ConfigNode node = this.model.addNode(actions);
			this.field(node, "name", action, "name");
			this.fire(node, "dpt", text(action, "type"));
			// dpt is read back after its event. Non-DPT1 actions read their data format.
			if (!"DPT1".equals(node.getValue("dpt"))) {
				this.readDataFormat(action, node);
			}
			this.field(node, "defaultValue", action, "defaultValue");
			final ObjectReader objects = new ObjectReader(action);
			// Whichever of the three sized datapoints the node has takes the first value-obj
			// element.
			objects.read(node, "gsmAction.object.1bit", "value-obj");
			objects.read(node, "gsmAction.object.1byte", "value-obj");
			objects.read(node, "gsmAction.object.2bytes", "value-obj");
		}
	}

	/**
	 * GSM and e-mail notifications; only an e-mail's has a subject, MIME encoded.
	 */
	private void readNotifications(Element e, ConfigNode notifications, boolean email) throws Exception {
		for (Iterator i = children(e, "notification").iterator(); i.hasNext();) {
			final Element notification = (Element)i.next();
			final ConfigNode node = this.model.addNode(notifications);
			this.field(node, "name", notification, "name");
			this.fire(node, "dpt", text(notification, "type"));
			if (!"DPT1".equals(node.getValue("dpt"))) {
				this.readDataFormat(notification, node);
			}
			if (email) {
				final String subject = text(notification, "subj");
				// An absent subject stays null. A present one is decoded through MimeCodec.
				this.set(node, "subj", subject == null ? null : MimeCodec.decodeHeader(subject));
			}
			this.field(node, "text", notification, "text");
			// A trigger outside the triggers table is set as its own text.
			this.mapped(node, "trigger", triggers, notification, "trigger");
			final ObjectReader objects = new ObjectReader(notification);
			objects.read(node, "notification.object.1bit", "value-obj");
			objects.read(node, "notification.object.1byte", "value-obj");
			objects.read(node, "notification.object.2bytes", "value-obj");
		}
	}

	/**
	 * Several stations come in a door-phones element with their common type, one station alone
	 * with its own. The type goes through its listener before the stations are added.
	 */
	private void readDoorPhones(Element root, ConfigNode doorPhone) {
		final Element several = child(root, "door-phones");
		final Element one = child(root, "door-phone");
		// A door-phones wrapper wins when both forms are present. With neither, the section is
		// left as it is.
		if (several != null) {
			final String commonType = text(several, "type");
			this.fire(doorPhone, "type", commonType);
			for (Iterator i = children(several, "door-phone").iterator(); i.hasNext();) {
				this.readDoorPhone((Element)i.next(), this.model.addNode(doorPhone), commonType);
			}
		} else if (one != null) {
			final String type = text(one, "type");
			this.fire(doorPhone, "type", type);
			this.readDoorPhone(one, this.model.addNode(doorPhone), type);
		}
	}

	private void readDoorPhone(Element e, ConfigNode node, String commonType) {
		// A station's own type element wins over the common type.
		final String type = textOr(e, "type", commonType);
		this.set(node, "stationType", type);
		this.field(node, "name", e, "name");
		this.field(node, "sipUser", e, "sipUser");
		// The ipAddress element goes to camIpAddress when the node's hasSeparateCamIp is TRUE at
		// this point, after its station type has been set without an event.
		this.field(node, Boolean.TRUE.equals(node.getValue("hasSeparateCamIp")) ? "camIpAddress" : "ipAddress", e, "ipAddress");
		this.field(node, "username", e, "username");
		this.field(node, "password", e, "password");
		this.field(node, "doorActions", e, "doorActions");
		// A camera of the list (numbered from 0; none is -1) is an external one.
		final String extCamera = text(e, "extCamera");
		if (extCamera != null) {
			// "0" gives "external" and "-1" gives "internal". An absent element leaves camera
			// unchanged.
			this.set(node, "camera", Integer.parseInt(extCamera) >= 0 ? "external" : "internal");
		}
		// Also recorded for a null key, in which case resolveReferences moves a node that refers
		// to a camera to the first option.
		this.reference(node, "cameraRef", "camera", extCamera);

		// door2Enabled wins: "true" gives door2 and any other text none. Otherwise a
		// doorLampEnabled element gives doorLamp, and with neither element extraButton is left
		// unchanged.
		if (child(e, "door2Enabled") != null) {
			this.set(node, "extraButton", "true".equals(text(e, "door2Enabled")) ? "door2" : "none");
		} else if (child(e, "doorLampEnabled") != null) {
			this.set(node, "extraButton", "doorLamp");
			this.field(node, "doorLampTime", e, "doorLampTime");
		}

		final Map attributes = new HashMap();
		for (Iterator i = children(child(e, "attributes"), "attribute").iterator(); i.hasNext();) {
			final Element attribute = (Element)i.next();
			// For a name that occurs more than once, the later value wins.
			attributes.put(text(attribute, "name"), text(attribute, "value"));
		}
		if ("tcs-gateway".equals(type)) {
			this.field(node, "tcsHttpPort", e, "httpPort");
		} else if ("mobotix-t24".equals(type)) {
			// The presence of that attribute picks the first option other than "new". Without it
			// the mobotixActions element's text is used.
			this.set(node, "mobotixActions", attributes.containsKey("MobotixOldActions")
					? firstOption(node, "mobotixActions", null, "new") : text(e, "mobotixActions"));
		} else if ("2n-helios-ip-pro".equals(type)) {
			// Boolean.valueOf gives false for a missing attribute, so the video encoding is then
			// left alone.
			final Boolean heliosPro = Boolean.valueOf((String)attributes.get("HeliosProFeatures"));
			this.set(node, "heliosPro", heliosPro);
			if (heliosPro.booleanValue()) {
				this.set(node, "videoEncoding", attributes.containsKey("HeliosMjpeg")
						? "mjpeg" : firstOption(node, "videoEncoding", null, "mjpeg"));
			}
		} else if ("behnke-v2".equals(type)) {
			this.fieldOrDefault(node, "behnkeSeries", e, "behnkeSeries", "");
		}

		final Element events = child(e, "events");
		this.set(node, "doorPhoneEvents", Boolean.valueOf(events != null));
		// With no events element the reader has no object elements, so the four datapoints get no
		// new links.
		final ObjectReader objects = new ObjectReader(events);
		objects.read(node, "doorPhone.obj.incoming", "incoming-obj");
		objects.read(node, "doorPhone.obj.inprogress", "inprogress-obj");
		objects.read(node, "doorPhone.obj.door1", "door1-obj");
		objects.read(node, "doorPhone.obj.door2", "door2-obj");
	}

	/**
	 * The writer takes the model from the first model parameter that has one, in cameraModels'
	 * order, and writes aspect and path only when it reaches the generic one. A model without them
	 * goes back to the manufacturer's parameter (the first one's for a generic camera).
	 */
	private void readCameras(Element e, ConfigNode cameras) {
		for (Iterator i = children(e, "camera").iterator(); i.hasNext();) {
			final Element camera = (Element)i.next();
			final ConfigNode node = this.model.addNode(cameras);
			this.field(node, "name", camera, "name");
			this.field(node, "manufacturer", camera, "manufacturer");
			final String model = text(camera, "model");
			String modelId = "model-generic";
			// A model with no aspect or path is taken as the manufacturer's parameter. When that
			// is the generic parameter or one the node lacks, the first model is used instead.
			// Otherwise the camera is generic.
			if (model != null && child(camera, "aspect") == null && child(camera, "path") == null) {
				modelId = "model-" + text(camera, "manufacturer");
				if (modelId.equals("model-generic") || node.getParameter(modelId) == null) {
					modelId = cameraModels[0];
				}
			}
			for (int m = 0; m < cameraModels.length; m++) {
				// Every model parameter is set. Only the chosen one gets the model text and the
				// others are cleared to null.
				this.set(node, cameraModels[m], cameraModels[m].equals(modelId) ? model : null);
			}
			if ("model-generic".equals(modelId)) {
				this.field(node, "aspect", camera, "aspect");
				this.field(node, "path", camera, "path");
			}
			this.field(node, "channel", camera, "channel");
			this.field(node, "ipAddress", camera, "ipAddress");
			// Each protocol flag follows the presence of its port element, and a port is only read
			// when it is there.
			this.set(node, "httpProtocol", Boolean.valueOf(child(camera, "httpPort") != null));
			if (child(camera, "httpPort") != null) {
				this.field(node, "httpPort", camera, "httpPort");
			}
			this.set(node, "rtspProtocol", Boolean.valueOf(child(camera, "rtspPort") != null));
			if (child(camera, "rtspPort") != null) {
				this.field(node, "rtspPort", camera, "rtspPort");
			}
			this.field(node, "username", camera, "username");
			this.field(node, "password", camera, "password");
		}
	}

	/**
	 * Sets the datapoint's flags and links it to the addresses of "A,iB" (i marks an internal
	 * address) at both ends, as ProjectController.linkItems does. Its size follows from its
	 * template.
	 */
	private void readObjectBody(DatapointNode datapoint, Element e) {
		datapoint.setFlagString(text(e, "flags"));
		final String addresses = text(e, "addresses");
		if (addresses == null) {
			return;
		}
		final AddressTree tree = this.controller.getAddressTree();
		final String[] entries = addresses.split(",");
		for (int i = 0; i < entries.length; i++) {
			// A leading "i" marks an internal address: "12,i3" links group address 12 and internal
			// address 3.
			final AddressNode address = entries[i].startsWith("i")
					? tree.findInternal(null, Integer.parseInt(entries[i].substring(1)))
					: tree.findNode(Integer.parseInt(entries[i]));
			// A link the datapoint already has is skipped, so a repeated address adds nothing a
			// second time.
			if (!datapoint.hasChild(address)) {
				datapoint.addChild(address);
				// Both ends are linked, the address to the datapoint and the datapoint to the
				// address.
				address.addDatapoint(datapoint);
				address.refreshDisplay();
			}
		}
		// Refreshed once, after all of its links are in place.
		datapoint.refreshDisplay();
	}

	/**
	 * Drops the links of every datapoint under the node, before a section is pasted into it.
	 */
	private static void unlink(ConfigNode node) {
		// The preorder walk includes the node itself and every node beneath it.
		for (Enumeration e = node.preorderEnumeration(); e.hasMoreElements();) {
			final Object child = e.nextElement();
			if (child instanceof DatapointNode) {
				final DatapointNode datapoint = (DatapointNode)child;
				// A copy is walked, so any change removeFrom makes to the entries does not upset
				// the loop.
				for (Iterator a = new ArrayList(datapoint.getEntries()).iterator(); a.hasNext();) {
					datapoint.removeFrom((AddressNode)a.next());
				}
			}
		}
	}

	/**
	 * Hands out an element's object elements of one name in order, one for each datapoint that the
	 * writer wrote under that name, as it wrote them.
	 */
	private final class ObjectReader {
		private final Element element;
		/**
		 * Element name to how many datapoints have already asked for that name.
		 */
		private final Map counts = new HashMap();

		ObjectReader(Element element) {
			this.element = element;
		}

		void read(ConfigNode node, String objId, String name) {
			// A node without that datapoint gives null, which the next method skips.
			this.read(node.getDatapoint(objId), name);
		}

		void read(List datapoints, String name) {
			for (Iterator i = datapoints.iterator(); i.hasNext();) {
				this.read((DatapointNode)i.next(), name);
			}
		}

		void read(DatapointNode datapoint, String name) {
			// A missing datapoint leaves the count unchanged, so it does not use up an element.
			if (datapoint == null) {
				return;
			}
			final Integer count = (Integer)this.counts.get(name);
			final int index = count == null ? 0 : count.intValue();
			// The count grows even when no element is left at that index, so later datapoints of
			// that name also get nothing.
			this.counts.put(name, Integer.valueOf(index + 1));
			final List objects = children(this.element, name);
			// Two datapoints reading "value-obj" take its first and second elements. A third, with
			// only two elements, is not linked.
			if (index < objects.size()) {
				readObjectBody(datapoint, (Element)objects.get(index));
			}
		}
	}

	private void reference(ConfigNode node, String param, String kind, String key) {
		// The array holds node, parameter, kind and key, in that order, as resolveReferences
		// unpacks them.
		this.references.add(new Object[] { node, param, kind, key });
	}

	/**
	 * Resolves the references through the project model's finders. A missing one leaves a node that
	 * refers to another at its first option (none).
	 */
	private void resolveReferences() {
		for (Iterator i = this.references.iterator(); i.hasNext();) {
			final Object[] reference = (Object[])i.next();
			final ConfigNode node = (ConfigNode)reference[0];
			final String param = (String)reference[1];
			final String kind = (String)reference[2];
			final String key = (String)reference[3];
			final Object target;
			// With no key, a node that already refers to another node, other than a none entity,
			// is moved to the parameter's first option. Any other value is left alone.
			if (key == null) {
				final Object value = node.getValue(param);
				if (!(value instanceof ConfigNode) || "entityType.none".equals(((ConfigNode)value).getTypeId())) {
					continue;
				}
				final List options = node.getParameter(param).getOptions();
				target = options.isEmpty() ? null : options.get(0);
			} else if ("zone".equals(kind)) {
				// Zones and maps are both found with findZone by a numeric key. Scenes, GSM
				// actions and cameras use their own finders.
				target = this.model.findZone("sectionId.zone", Integer.parseInt(key));
			} else if ("map".equals(kind)) {
				target = this.model.findZone("sectionId.map", Integer.parseInt(key));
			} else if ("scene".equals(kind)) {
				target = this.model.getScene(Integer.parseInt(key));
			} else if ("gsm".equals(kind)) {
				target = this.model.getGsmAction(Integer.parseInt(key));
			} else if ("ntc".equals(kind)) {
				target = this.model.findNtcByChannel(key);
			} else {
				// Any kind not matched above is looked up as a camera.
				target = this.model.getCamera(Integer.parseInt(key));
			}
			// The target is set even when a finder returns null.
			this.set(node, param, target);
		}
		// Cleared so that the next read starts with no references left over.
		this.references.clear();
	}

	private void image(ConfigNode node, String param, Element e, String name) {
		final String resource = text(e, name);
		// Without a background element nothing is recorded.
		if (resource != null) {
			this.imageParameters.put(resource, node.getParameter(param));
		}
	}

	// writeField: an absent element was a null value.
	private void field(ConfigNode node, String param, Element e, String name) {
		// An absent element sets null.
		this.set(node, param, text(e, name));
	}

	// writeFieldOrDefault: an absent element was the default (or null, which writes the same).
	private void fieldOrDefault(ConfigNode node, String param, Element e, String name, String defaultValue) {
		// Only an absent element takes the default. An empty element gives "".
		this.set(node, param, textOr(e, name, defaultValue));
	}

	private void mapped(ConfigNode node, String param, Strings[] table, Element e, String name) {
		// An absent element gives null, since unmap passes null through.
		this.set(node, param, unmap(table, text(e, name)));
	}

	private void mappedOrDefault(ConfigNode node, String param, Strings[] table, Element e, String name, String defaultValue) {
		// The default is mapped like read text: "0" in dateRates becomes "never".
		this.set(node, param, unmap(table, textOr(e, name, defaultValue)));
	}

	// writeFieldIfSet: an absent level is the one written as "".
	private void fieldIfSet(ConfigNode node, String param, Element e, String name) {
		// A missing level gives "", which maps back to "0".
		this.set(node, param, unmap(accessLevels, textOr(e, name, "")));
	}

	/**
	 * The model value for a text; a text the table does not hold is its own value.
	 */
	private static Object unmap(Strings[] table, String text) {
		final Object value = unmapValue(table, text);
		// "percent" in formats gives "100", "xyz" gives "xyz", and null gives null.
		return value != null ? value : text;
	}

	/**
	 * Sets a parameter without firing its event. The parameter reads text for a boolean as one.
	 */
	private void set(ConfigNode node, String param, Object value) {
		final Parameter parameter = node.getParameter(param);
		// A parameter the node lacks is skipped quietly.
		if (parameter != null) {
			// The last argument false sets the value without firing its event.
			parameter.setValue(value, true, false);
		}
	}

	/**
	 * Sets a parameter and fires its event, for the listeners that build what the value stands for.
	 */
	private void fire(ConfigNode node, String param, Object value) {
		final Parameter parameter = node.getParameter(param);
		if (parameter != null) {
			// The last argument true fires the event, so the listeners run at once.
			parameter.setValue(value, true, true);
		}
	}

	/**
	 * The parameter's first option that starts with prefix (any for null) and is none of the
	 * excluded; without one, the prefix, else the value it has.
	 */
	private static String firstOption(ConfigNode node, String param, String prefix, String... excluded) {
		final Parameter parameter = node.getParameter(param);
		if (parameter == null) {
			// A node without the parameter gets the prefix back, null included.
			return prefix;
		}
		for (Iterator i = parameter.getOptions().iterator(); i.hasNext();) {
			final String option = String.valueOf(i.next());
			// Options are compared by their string form. With the prefix "internal" the first
			// option starting with it is chosen, unless it is excluded.
			if ((prefix == null || option.startsWith(prefix)) && !Arrays.asList(excluded).contains(option)) {
				return option;
			}
		}
		// Without a match the prefix is returned, or the current value when there is no prefix.
		return prefix != null ? prefix : (String)parameter.getValue();
	}

	/**
	 * The first of the wanted values that the parameter offers, else the first wanted.
	 */
	private static String offered(ConfigNode node, String param, String... wanted) {
		final Parameter parameter = node.getParameter(param);
		// A node without the parameter offers nothing, so the first wanted value is returned.
		final List options = parameter == null ? new ArrayList() : parameter.getOptions();
		for (int i = 0; i < wanted.length; i++) {
			if (options.contains(wanted[i])) {
				return wanted[i];
			}
		}
		return wanted[0];
	}

	private static String text(Element e, String name) {
		final Element child = child(e, name);
		// getTextContent gives the text of the element and everything inside it.
		return child == null ? null : child.getTextContent();
	}

	private static String textOr(Element e, String name, String defaultValue) {
		final String text = text(e, name);
		// An empty element is "" and not the default.
		return text != null ? text : defaultValue;
	}

	private static Element child(Element e, String name) {
		final List list = children(e, name);
		// Only the first child of that name counts.
		return list.isEmpty() ? null : (Element)list.get(0);
	}

	// The element's child elements of that name (of any name for null), in order.
	private static List children(Element e, String name) {
		final List list = new ArrayList();
		// A null element gives an empty list. Only direct children are listed, not deeper
		// descendants.
		if (e != null) {
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || name.equals(((Element)n).getTagName()))) {
					list.add(n);
				}
			}
		}
		return list;
	}

	private static List elements(Element e) {
		// Every child element, whatever its name, in document order.
		return children(e, null);
	}
}
