/*
 * Serializes a project configuration tree of ConfigNode sections, their parameter values and their
 * DatapointNode objects into one XML document through an XmlWriter. writeProject walks the
 * project's sections in a fixed order and emits each block, while writeSection emits a single
 * page, component or logic section chosen by its type id. Both rely on shared helpers that read a
 * parameter, optionally map it through a table inherited from ProjectXmlBase, and leave out
 * elements whose text equals a default. Nesting comes only from call order: every openElement is
 * matched by a closeElement in the same method, except writeSectionHeader, which leaves its
 * element for writeZone to close.
 */
package app.export;

import app.config.AppConfig;
import app.editor.EditorTypes;
import app.geom.Polygon;
import app.platform.Platform;

import com.jalrerio.knxview.config.model.params.ParameterScene;
import com.jalrerio.knxview.config.model.params.ParameterTelegram;
import com.jalrerio.knxview.config.util.ImageEntry;
import com.jalrerio.knxview.config.util.ImageStore;
import com.jalrerio.knxview.config.util.MimeCodec;

import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DatapointNode;
import app.project.KnxVersion;

import java.awt.Point;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Stateful writer meant for one document: the XmlWriter is bound to the Writer given at
 * construction, and platform is filled in by writeProject.
 */
public final class ProjectXmlWriter extends ProjectXmlBase {

	/**
	 * Every element goes through this writer, so each method must close exactly what it opens or
	 * the nesting of all later output shifts.
	 */
	private XmlWriter xml;

	/**
	 * Assigned only in writeProject, from the project's "platform" value; it stays null when only
	 * writeSection is used.
	 */
	private Platform platform;

	/**
	 * Each background image passed to writeImage is registered here, and the value returned by
	 * register becomes that element's text.
	 */
	private ImageStore imageStore;

	/**
	 * Nothing is written at construction; output starts with the first write call.
	 */
	public ProjectXmlWriter(Writer writer, ImageStore imageStore) {
		this.xml = new XmlWriter(writer);
		this.imageStore = imageStore;
  }

	/**
	 * Type ids are matched exactly, apart from the "componentId." prefix, and an id that matches
	 * no branch writes nothing. A page goes to writeZone with isTopLevel true, so a page without
	 * components still produces a section element of type "undefined".
	 */
	public final void writeSection(ConfigNode section) throws IOException {
	  final String typeId = section.getTypeId();
	  if ("sectionId.page".equals(typeId)) {
	  	writeZone(section, true);
      
	  } else if (typeId.startsWith("componentId.")) {
	  	this.writeComponent(section);
	  	
	  } else if ("sectionId.roomThermostat".equals(typeId)) {
	  	this.writeRoomThermostat(section);
      
	  } else if ("sectionId.logicGate".equals(typeId)) {
			this.writeLogicGate(section);
      
	  } else if ("sectionId.multiplexer".equals(typeId)) {
	  	this.writeMultiplexer(section);
      
		} else if ("sectionId.delayer".equals(typeId)) {
			this.writeDelayer(section);
			
		} else if ("sectionId.comparator".equals(typeId)) {
			this.writeComparator(section);
			
		} else if ("sectionId.converter".equals(typeId)) {
			this.writeConverter(section);
			
		} else if ("sectionId.arithmeticFunc".equals(typeId)) {
			this.writeArithmeticFunc(section);
		}
  }

	/**
	 * Emits the whole config element: version, general, special pages, timers, security, scenes,
	 * logic functions, zones, maps, GSM, door phones, optional shared variables, cameras and
	 * email, in that order. Each section read here is dereferenced without a null check, so the
	 * project must contain them all, apart from sharedVars, which is only used when its feature
	 * flag is set.
	 */
	public final void writeProject(ConfigNode project, KnxVersion knxVersion) throws IOException {
		this.xml.openElement("config");
		
		this.writeText("version", knxVersion.getVersionString());

		final Map sections = project.getSectionMap();
		// The general section provides the comms, time, ui, inputs, thermostat and door-bell
		// values below, while name, platform, display and the keep flags are read from the project
		// node itself.
		final ConfigNode general = (ConfigNode)sections.get("sectionId.general");

		this.xml.openElement("general");
		this.writeField(project, "name", "name");

		// The platform text written is the id of the object that Platform.byId returns, not the
		// raw stored string.
		this.platform = Platform.byId((String)project.getValue("platform"));
		this.writeText("platform", this.platform.getId());

		// A null default makes writeTextIfChanged write any non-null value, because equals(null)
		// is false; only a null display is left out.
		this.writeFieldOrDefault(project, "display", "display", null);
  	
		this.xml.openElement("install");
		// The stored keepSettings value is written under the element name resetSettings through
		// the booleanFlags table, and is left out when it maps to "true".
		this.writeMappedFieldOrDefault(project, "keepSettings", booleanFlags, "resetSettings", "true");
		// Each keep flag is unboxed from Boolean, so it must be present whenever keepSettings is
		// true; unboxing null throws NullPointerException.
		if ((Boolean)project.getValue("keepSettings")) {
			// One letter per kept settings group
			String keptSections = "";
			if ((Boolean)project.getValue("keepScenes")) {
				keptSections += "s";
			}
			if ((Boolean)project.getValue("keepHvac")) {
				keptSections += "h";
			}
			if ((Boolean)project.getValue("keepPasswords")) {
				keptSections += "w";
			}
			if ((Boolean)project.getValue("keepPsim")) {
				keptSections += "p";
			}
			if ((Boolean)project.getValue("keepEmail")) {
				keptSections += "e";
			}
			if ((Boolean)project.getValue("keepGsm")) {
				keptSections += "g";
			}
			if ((Boolean)project.getValue("keepTimers")) {
				keptSections += "t";
			}
			if ((Boolean)project.getValue("keepUISettings")) {
				keptSections += "u";
			}
			if ((Boolean)project.getValue("keepDoorPhone")) {
				keptSections += "d";
			}
			if ((Boolean)project.getValue("keepCameras")) {
				keptSections += "c";
			}
			this.writeText("keptSections", keptSections);
		}
		this.xml.closeElement();
  	
		this.xml.openElement("comms");
		// These three values are omitted when they equal the defaults given here, so a reader of
		// the XML must assume the same defaults.
		this.writeFieldOrDefault(general, "startupDelay", "startupDelay", "0");
		this.writeFieldOrDefault(general, "startupRate", "startupRate", "20");
		this.writeFieldOrDefault(general, "sceneRate", "sceneRate", "20");
		this.xml.closeElement();

		this.xml.openElement("time");
		// The rates and the sync flag are mapped through their tables first; the default is
		// compared with the mapped text, not with the stored value.
		this.writeMappedFieldOrDefault(general, "dateRate", dateRates, "dateRate", "0");
		this.writeMappedFieldOrDefault(general, "timeRate", timeRates, "timeRate", "0");
		this.writeMappedFieldOrDefault(general, "externalDateTime", synchronizeValues, "synchronize", "false");
		// writeObject writes nothing for a datapoint the section lacks, so any of these four tags
		// may be missing.
		this.writeObject(general, "general.obj.date.o", "date-obj");
		this.writeObject(general, "general.obj.time.o", "time-obj");
		this.writeObject(general, "general.obj.date.i", "external-date-obj");
		this.writeObject(general, "general.obj.time.i", "external-time-obj");
		this.xml.closeElement();

		this.xml.openElement("ui");
		// Language, long press, page names and the four level passwords are omitted when they
		// still hold the defaults written here.
		this.writeFieldOrDefault(general, "language", "defaultLanguage", "es_ES");
		this.writeFieldOrDefault(general, "longPress", "longPress", "100");
		this.writeFieldOrDefault(general, "pageNames", "pageNames", "zones");
		this.writeFieldOrDefault(general, "level1Password", "level1Password", "1111");
		this.writeFieldOrDefault(general, "level2Password", "level2Password", "2222");
		this.writeFieldOrDefault(general, "level3Password", "level3Password", "3333");
		this.writeFieldOrDefault(general, "level4Password", "level4Password", "4444");
		// writeField always writes the element, even when the parameter is null.
		this.writeField(general, "webUserLogin", "webUserLogin");
		this.writeField(general, "webUserPassword", "webUserPassword");
		this.writeMappedField(general, "webServerEnabled", booleanValues, "webServerEnabled");
		this.writeFieldOrDefault(general, "webServerPort", "webServerPort", "80");
		this.xml.closeElement();

		final Map generalChildren = general.getSectionMap();
		ConfigNode childSection;

		// The inputs block appears only when general has an inputs child section; the assignment
		// inside the condition keeps that section in childSection for the branches below.
		if ((childSection = (ConfigNode)generalChildren.get("sectionId.inputs")) != null) {
			this.xml.openElement("inputs");

			// With the internal temperature object only a single temperature input is written
			final DatapointNode tempObj;
			// When the internal temperature datapoint exists, the input children are ignored and
			// one fixed temp input on channel 0 is written in their place.
			if ((tempObj = childSection.getDatapoint("general.roomThermostat.obj.internalTemp")) != null) {
				this.xml.openElement("input");
				this.writeText("type", "temp");
				this.writeText("channel", Integer.valueOf(0));

				this.writeObjectSection(tempObj, "temp-obj");

				this.xml.closeElement();

			} else {
				// childSection is reused as the loop variable, so after the loop it points at the
				// last input; this is why it is reloaded from generalChildren before the
				// thermostats.
				for (Enumeration e = childSection.children(); e.hasMoreElements();) {
					childSection = (ConfigNode)e.nextElement();

					this.xml.openElement("input");

					// Each action and channel uses an empty-string default, so an empty value and
					// a missing value both produce no element.
					this.writeFieldOrDefault(childSection, "type", "type", "");
					this.writeFieldOrDefault(childSection, "channel", "channel", "");
					this.writeFieldOrDefault(childSection, "switchOff", "offAction", "");
					this.writeFieldOrDefault(childSection, "switchOn", "onAction", "");
					this.writeFieldOrDefault(childSection, "shortPress", "shortPressAction", "");
					this.writeFieldOrDefault(childSection, "longPress", "longPressAction", "");

					final String type = (String)childSection.getValue("type");
					if ("pushbutton".equals(type)) {
						// The stored long press time is parsed from its text and multiplied by
						// 100, so a stored 5 is written as "500"; a value that isn't an integer
						// throws NumberFormatException.
						final int longPressTime = Integer.parseInt(childSection.getValue("longPressTime").toString());
						this.xml.writeElement("longPressTime", Integer.toString(longPressTime * 100));
						
					} else if ("temp".equals(type)) {
						this.writeField(childSection, "tempName", "tempName");
						this.writeField(childSection, "tempEnabled", "tempEnabled");
					}
					
					// All five object tags are tried for every input type; only the datapoints the
					// input actually has are written.
					this.writeObject(childSection, "general.input.obj.switchOn", "switch-on-obj");
					this.writeObject(childSection, "general.input.obj.switchOff", "switch-off-obj");
					this.writeObject(childSection, "general.input.obj.shortPress", "pushbutton-short-obj");
					this.writeObject(childSection, "general.input.obj.longPress", "pushbutton-long-obj");
					this.writeObject(childSection, "general.input.obj.temp", "temp-obj");

					this.xml.closeElement();
				}
			}

			this.xml.closeElement();
		}

		// The thermostats section must exist. The room-thermostats wrapper is added only for two
		// or more children, so one thermostat is written as a bare room-thermostat inside general
		// and none writes nothing.
		childSection = (ConfigNode)generalChildren.get("sectionId.roomThermostats");
		final int rtCount = childSection.getChildCount();
		if (rtCount > 1) {
			this.xml.openElement("room-thermostats");
		}
		for (Enumeration e = childSection.children(); e.hasMoreElements();) {
			childSection = (ConfigNode)e.nextElement();
			this.writeRoomThermostat(childSection);
		}
		if (rtCount > 1) {
			this.xml.closeElement();
		}
		
		// doorBell is unboxed, so general must hold a non-null Boolean for it.
		if ((Boolean)general.getValue("doorBell")) {
			this.xml.openElement("door-bell");
			this.writeObject(general, "general.obj.doorBell", "door-bell-obj");
			this.xml.closeElement();
		}
		// Closes the general element opened at the start of this block.
		this.xml.closeElement();

		// Special pages
		childSection = (ConfigNode)sections.get("sectionId.specialPages");
		this.xml.openElement("special-pages");
		this.xml.openElement("home");
		// writeImage writes nothing for a null image, so a home page without a background has no
		// background, bgWidth or bgHeight elements.
		this.writeImage("background", "bgWidth", "bgHeight", (ImageEntry)childSection.getValue("homePageBg"));
		this.writeMappedFieldOrDefault(childSection, "initSession", booleanValues, "initSession", "false");
		this.writeMappedFieldOrDefault(childSection, "gestures", booleanValues, "gestures", "false");
		this.writeObject(childSection, "specialPages.gestures.obj.u", "gesture-u-obj");
		this.writeObject(childSection, "specialPages.gestures.obj.d", "gesture-d-obj");
		this.writeObject(childSection, "specialPages.gestures.obj.l", "gesture-l-obj");
		this.writeObject(childSection, "specialPages.gestures.obj.r", "gesture-r-obj");
		this.xml.closeElement();
		this.xml.openElement("special-pages-access");
		// Each access level is written only when the parameter is set and maps to a non-empty
		// text.
		this.writeFieldIfSet(childSection, "timersAccessLevel", "timers");
		this.writeFieldIfSet(childSection, "securityAccessLevel", "security");
		this.writeFieldIfSet(childSection, "camerasAccessLevel", "cameras");
		this.writeFieldIfSet(childSection, "settingsAccessLevel", "settings");
		this.writeFieldIfSet(childSection, "userSettingsAccessLevel", "userSettings");
		this.writeFieldIfSet(childSection, "installSettingsAccessLevel", "installSettings");
		this.writeFieldIfSet(childSection, "sceneSettingsAccessLevel", "sceneSettings");
		this.writeFieldIfSet(childSection, "psimSettingsAccessLevel", "psimSettings");
		this.writeFieldIfSet(childSection, "emailSettingsAccessLevel", "emailSettings");
		this.writeFieldIfSet(childSection, "gsmSettingsAccessLevel", "gsmSettings");
		this.xml.closeElement();
		// The first close ends special-pages-access and this one ends special-pages.
		this.xml.closeElement();

		// Timers
		this.writeTimers((ConfigNode)sections.get("sectionId.timers"));

		// Security
		childSection = (ConfigNode)sections.get("sectionId.security");
		// The security element wraps the alarms and the presence simulator, and is closed after
		// the psim block.
		this.xml.openElement("security");
		final Map securitySections = childSection.getSectionMap();
		
		// Alarms
		this.writeAlarms((ConfigNode)securitySections.get("sectionId.alarms"));

		// Presence simulator
		final ConfigNode psim = (ConfigNode)securitySections.get("sectionId.psim");
		this.xml.openElement("psim");
		// The control object is written only while activateObj is true, even when the datapoint
		// exists.
		if ((Boolean)psim.getValue("activateObj")) {
			this.writeObject(psim, "psim.obj.activate", "control-obj");
		}
		this.writePsimObjs(psim.getSectionMap().get("sectionId.psimObjs"));
		// Both running-state objects depend on the single runningObjs flag.
		if ((Boolean)psim.getValue("runningObjs")) {
			this.writeObject(psim, "psim.obj.dayRunning", "day-running-obj");
			this.writeObject(psim, "psim.obj.nightRunning", "night-running-obj");
		}
		this.xml.closeElement();
		// The first close ends psim and this one ends security.
		this.xml.closeElement();

		// Scenes
		childSection = (ConfigNode)sections.get("sectionId.scenes");
		this.xml.openElement("scenes");
		// Unboxing makes editable required, and it is written as "true" or "false" with no
		// default.
		this.writeText("editable", Boolean.toString(((Boolean)childSection.getValue("editable")).booleanValue()));
		final ConfigNode startupScene;
		// Scene numbers are written zero-based: a startup scene whose number is 3 is written as
		// "2". A null reference or one of type entityType.none leaves the element out.
		if ((startupScene = (ConfigNode)childSection.getValue("startupScene")) != null && !startupScene.getTypeId().equals("entityType.none")) {
			this.writeText("startupScene", String.valueOf(startupScene.getNumber() - 1));
		}
		
		final DatapointNode ctrlObj;
		// writeObjectBody is used instead of writeObjectSection because the memorize element has
		// to sit inside control-obj before the size, flags and addresses.
		if ((ctrlObj = childSection.getDatapoint("scenes.obj.sceneControl")) != null) {
			this.xml.openElement("control-obj");
			this.writeMappedField(childSection, "remoteMemorize", booleanValues, "memorize");
			this.writeObjectBody(ctrlObj);
			this.xml.closeElement();
		}
		
		final Map sceneSections = childSection.getSectionMap();
		// Scene objects come before the scene definitions, and both use zero-based position ids.
		this.writeSceneObjs((ConfigNode)sceneSections.get("sectionId.sceneObjs"));
		this.writeSceneDefs((ConfigNode)sceneSections.get("sectionId.sceneDefs"));
		this.xml.closeElement();

		// Logic functions
		childSection = (ConfigNode)sections.get("sectionId.logic");
		// The six logic kinds are written flat inside logic-functions, grouped by kind in this
		// order, with no per-kind wrapper.
		this.xml.openElement("logic-functions");
		final Map logicSubsections = childSection.getSectionMap();
		this.writeLogicGates((ConfigNode)logicSubsections.get("sectionId.logicGates"));
		this.writeMultiplexers((ConfigNode)logicSubsections.get("sectionId.multiplexers"));
		this.writeDelayers((ConfigNode)logicSubsections.get("sectionId.delayers"));
		this.writeComparators((ConfigNode)logicSubsections.get("sectionId.comparators"));
		this.writeConverters((ConfigNode)logicSubsections.get("sectionId.converters"));
		this.writeArithmeticFuncs((ConfigNode)logicSubsections.get("sectionId.arithmeticFuncs"));
		this.xml.closeElement();

		// Zones
		this.writeZones((ConfigNode)sections.get("sectionId.pages"));

		// Maps
		this.writeMaps((ConfigNode)sections.get("sectionId.maps"));

		// GSM
		childSection = (ConfigNode)sections.get("sectionId.gsm");
		this.xml.openElement("gsm");
		// enabled is always written through booleanValues, while country code and trunk prefix are
		// written even when null.
		this.writeMappedField(childSection, "enabled", booleanValues, "enabled");
		this.writeField(childSection, "countryCode", "countryCode");
		this.writeField(childSection, "trunkPrefix", "trunkPrefix");
		final Map gsmSections = childSection.getSectionMap();
		this.writeGsmActions((ConfigNode)gsmSections.get("sectionId.gsmActions"));
		this.writeGsmNotifications((ConfigNode)gsmSections.get("sectionId.gsmNotifications"));
		this.xml.closeElement();

		// Door phone
		this.writeDoorPhones((ConfigNode)sections.get("sectionId.doorPhone"));

		// Shared variables
		childSection = (ConfigNode)sections.get("sectionId.sharedVars");
		// The section is looked up before the flag test, but shared-vars is written only when
		// features.sharedVars is set in AppConfig; with the flag off, the section isn't touched.
		if (AppConfig.isSet("features.sharedVars")) {
			this.xml.openElement("shared-vars");
			this.writeMappedField(childSection, "enabled", booleanValues, "enabled");
			this.writeField(childSection, "ipAddress", "serverIpAddress");
			this.writeField(childSection, "protocol", "serverProtocol");
			this.writeSharedVarObjs(childSection.getSectionMap().get("sectionId.sharedVarObjs"));
			this.xml.closeElement();
		}
  	
		this.writeCameras((ConfigNode)sections.get("sectionId.cameras"));
		
	  // The email enabled flag isn't stored: it is true exactly when the notifications section has
	  // at least one child, so a project with no email notifications is written as disabled.
	  final ConfigNode email = (ConfigNode)sections.get("sectionId.email");
		final Map emailSubSections = email.getSectionMap();
	  final ConfigNode emailNotifs = (ConfigNode)emailSubSections.get("sectionId.emailNotifications");
	  this.writeEmail(email, emailNotifs.getChildCount() > 0, emailNotifs);

		// Closes the config root opened at the start.
		this.xml.closeElement();
  }

	/**
	 * Writes one room-thermostat element; called both from writeProject for every thermostat of
	 * general and from writeSection for a single thermostat section.
	 */
	private void writeRoomThermostat(ConfigNode section) throws IOException {
		this.xml.openElement("room-thermostat");
  	
		this.writeFieldOrDefault(section, "name", "name", "");
		this.writeField(section, "hysteresis", "hysteresis");
		this.writeMappedField(section, "mMode", machineModes, "machineMode");
		String sensorType = (String)section.getValue("sensorType");
		// Every sensor type beginning with "internal" is collapsed to the single value "internal";
		// other types are written as stored.
		if (sensorType.startsWith("internal")) {
			sensorType = "internal";
		}
		this.writeText("sensorType", sensorType);

		ConfigNode 	ntcChannel = (ConfigNode)section.getValue("ntcChannel");
		// The channel comes from the referenced node's own "channel" value, and is left out when
		// there is no reference or it is of type entityType.none.
		if (ntcChannel != null && !ntcChannel.getTypeId().equals("entityType.none")) {
			this.writeText("channel", String.valueOf(ntcChannel.getValue("channel")));
		}

		// Only the datapoints the thermostat has are written, so remote and internal temperature
		// objects usually appear depending on the sensor setup.
		this.writeObject(section, "general.roomThermostat.obj.activate", "activate-obj");
		this.writeObject(section, "general.roomThermostat.obj.targetTemp", "target-temp-obj");
		this.writeObject(section, "general.roomThermostat.obj.heatMode", "heat-mmode-obj");
		this.writeObject(section, "general.roomThermostat.obj.coolMode", "cool-mmode-obj");
		this.writeObject(section, "general.roomThermostat.obj.hcMode", "hc-mmode-obj");
		this.writeObject(section, "general.roomThermostat.obj.heat", "heat-obj");
		this.writeObject(section, "general.roomThermostat.obj.cool", "cool-obj");
		this.writeObject(section, "general.roomThermostat.obj.remoteTemp", "remote-temp-obj");
		this.writeObject(section, "general.roomThermostat.obj.internalTemp", "internal-temp-obj");

		this.xml.closeElement();
  }

	/**
	 * Writes one channel element per child of the timers section. Value fields are written only
	 * for channels whose mode is "commObj", while the enable object is tried for every channel.
	 */
	private void writeTimers(ConfigNode timersSection) throws IOException {
		this.xml.openElement("timers");
		for (Enumeration e = timersSection.children(); e.hasMoreElements();) {
			final ConfigNode section = (ConfigNode)e.nextElement();
			this.xml.openElement("channel");

			this.writeFieldOrDefault(section, "name", "name", "");
			this.writeMappedFieldOrDefault(section, "mode", channelModes, "mode", "");

			// The raw stored mode is compared, not its mapped text; getValue("mode") must not be
			// null here.
			if (section.getValue("mode").equals("commObj")) {
				final String dpt = (String)section.getValue("dpt");
				this.writeText("type", dpt);
				
				final boolean namedActions = ((Boolean)section.getValue("namedActions")).booleanValue();
				this.writeValueOrDefault(
						"namedActions",
						Boolean.valueOf(namedActions),
						"false");
				// DPT1 gets neither a data format nor limits. Other types get the data format when
				// actions are not named, and always for DPT5, and get limits only without named
				// actions. For example DPT5 with named actions writes format and options but no
				// limits.
				if (!"DPT1".equals(dpt)) {
					if (!namedActions || "DPT5".equals(dpt)) {
						this.writeDataFormat(section);
					}
					if (!namedActions) {
						// limitsSend is false, so only min, max and the two error texts are
						// written, not their Send copies.
						this.writeLimits(section, false);
					}
				}
				if (namedActions) {
					this.writeOptions(section, dpt);
				}

				// All three ids share the value-obj tag, so the output shows one value-obj for
				// whichever of them the channel holds.
				this.writeObject(section, "attrib.object.id.accionamiento", "value-obj");
				this.writeObject(section, "attrib.object.id.envio.valor.byte", "value-obj");
				this.writeObject(section, "attrib.object.id.envio.valor.bytes", "value-obj");
			}
			
		 	this.writeObject(section, "attrib.object.id.habilitar.canal", "enable-obj");

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * Writes every alarm in child order, with each mapped flag omitted when it equals its default.
	 */
	private void writeAlarms(ConfigNode alarmsSection) throws IOException {
		this.xml.openElement("alarms");
		for (Enumeration e = alarmsSection.children(); e.hasMoreElements();) {
			final ConfigNode section = (ConfigNode)e.nextElement();
			this.xml.openElement("alarm");

			this.writeField(section, "name", "name");
			this.writeField(section, "text", "text");
			this.writeMappedFieldOrDefault(section, "polarity", polarities, "polarity", "1");
			this.writeMappedFieldOrDefault(section, "sound", booleanValues, "sound", "true");
			this.writeMappedFieldOrDefault(section, "manualAck", booleanValues, "manualAck", "true");
			this.writeMappedFieldOrDefault(section, "sendOnAck", sendOnAckValues, "sendOnAck", "none");
			this.writeMappedFieldOrDefault(section, "externalAck", externalAckValues, "externalAck", "none");
			this.writeMappedField(section, "offRequired", booleanValues, "offRequired");
			// The reappearance time is written only when offRequired is true; offRequired itself
			// is always written.
			if ((Boolean)section.getValue("offRequired")) {
				this.writeMappedFieldOrDefault(section, "reappearance", reappearanceValues, "reappearanceTime", "0");
			}

			this.writeObject(section, "alarm.obj.state", "state-obj");
			this.writeObject(section, "alarm.obj.ack", "ack-obj");
			this.writeObject(section, "alarm.obj.externalAck", "external-ack-obj");

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * Writes each presence-simulator object with day and night flags taken from its schedule,
	 * followed by the body of its first child.
	 */
	private void writePsimObjs(ConfigNode psimObjsSection) throws IOException {
		this.xml.openElement("psim-objs");
		for (Enumeration e = psimObjsSection.children(); e.hasMoreElements();) {
			final ConfigNode section = (ConfigNode)e.nextElement();
			this.xml.openElement("psim-obj");

			this.writeField(section, "name", "name");
			String schedule = (String)section.getValue("psimObj.schedule");
			// A schedule of dayNight sets both flags, day or night sets one, and any other value
			// writes both as "false".
			final boolean isDay = schedule.equals("psimObj.schedule.day") || schedule.equals("psimObj.schedule.dayNight");
			final boolean isNight = schedule.equals("psimObj.schedule.night") || schedule.equals("psimObj.schedule.dayNight");
			this.writeText("day", Boolean.toString(isDay));
			this.writeText("night", Boolean.toString(isNight));

			// The first child of each object is cast to DatapointNode, so every psim object has to
			// hold its datapoint at child index 0.
			this.writeObjectBody((DatapointNode)section.getChildAt(0));

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * The id is the zero-based position among the children, not a stored number, so reordering
	 * scene objects changes the ids written.
	 */
	private void writeSceneObjs(ConfigNode sceneObjsSection) throws IOException {
		this.xml.openElement("scene-objs");
		int index = 0;
		for (Enumeration e = sceneObjsSection.children(); e.hasMoreElements(); index++) {
			final ConfigNode section = (ConfigNode)e.nextElement();
			this.xml.openElement("scene-obj");

			this.writeText("id", Integer.toString(index));
			this.writeField(section, "name", "name");
			this.writeField(section, "dpt", "type");
			this.writeMappedFieldOrDefault(section, "format", formats, "format", "");
			// The stored ignoreMemorize value is written under the element name memorize through
			// booleanFlags, and omitted when it maps to "true".
			this.writeMappedFieldOrDefault(section, "ignoreMemorize", booleanFlags, "memorize", "true");

			this.writeObjectBody((DatapointNode)section.getChildAt(0));

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * Writes each scene definition with a zero-based position id, splitting the definition's
	 * objects into included and excluded lists.
	 */
	private void writeSceneDefs(ConfigNode sceneDefsSection) throws IOException {
		this.xml.openElement("scene-defs");
		int index = 0;
		for (Enumeration e = sceneDefsSection.children(); e.hasMoreElements(); index++) {
			final ConfigNode section = (ConfigNode)e.nextElement();
			this.xml.openElement("scene");

			this.writeText("id", Integer.toString(index));

		  final StringBuffer objs = new StringBuffer();
		  final StringBuffer objvalues = new StringBuffer();
		  final StringBuffer nobjs = new StringBuffer();
		  final StringBuffer nobjvalues = new StringBuffer();
		  final ParameterScene definition = (ParameterScene)section.getParameter("definition");
			// Each object goes into two parallel comma-separated lists, instance index and
			// formatted value. Example: obj 0 included with index 4 and 100 PERCENT, obj 1
			// excluded with index 7, obj 2 included with index 9 and 180 ANGLE give objs "4,9" and
			// values "255.0,127.5".
			for (int obj = 0; obj < definition.getSize(); obj++) {
				final StringBuffer definedObjs, definedValues;
				if (definition.isIncludedInScene(obj)) {
					definedObjs = objs;
					definedValues = objvalues;
				} else {
					definedObjs = nobjs;
					definedValues = nobjvalues;
				}
				// The comma test looks only at the chosen index list; its value list gets a comma
				// at the same time, so both lists of a pair keep the same number of entries.
				if (definedObjs.length() > 0) {
					definedObjs.append(",");
					definedValues.append(",");
				}
				definedObjs.append(Integer.toString(definition.getObjInstanceIndex(obj)));
				definedValues.append(formatScaled((Number)definition.getInitialValue(obj), definition.getEditorType(obj)));
			}

			// The name is written after the lists are built but before they are emitted, so it
			// precedes objs in the output.
			this.writeFieldOrDefault(section, "name", "name", "");

			// objs and values are written even when empty, while nobjs and nvalues appear only
			// when at least one object is excluded.
			this.writeText("objs", objs.toString());
			this.writeText("values", objvalues.toString());
			if (nobjs.length() > 0) {
				this.writeText("nobjs", nobjs.toString());
				this.writeText("nvalues", nobjvalues.toString());
			}

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * No wrapper element: each gate goes straight into the logic-functions element opened by
	 * writeProject.
	 */
	private void writeLogicGates(ConfigNode logicGatesSection) throws IOException {
		for (Enumeration e = logicGatesSection.children(); e.hasMoreElements();) {
			this.writeLogicGate((ConfigNode)e.nextElement());
		}
	}

	private void writeLogicGate(ConfigNode section) throws IOException {
		this.xml.openElement("gate");

		// inputs is stored as a String and parsed here, so a missing or non-numeric value throws
		// before the gate element has any content.
		final int inputs = Integer.parseInt((String)section.getValue("inputs"));
		
		this.writeField(section, "name", "name");
		this.writeMappedField(section, "op", gateOps, "op");
		this.writeText("inputs", Integer.valueOf(inputs));
		this.writeMappedFieldOrDefault(section, "filter", filters, "filter", "none");
		this.writeMappedFieldOrDefault(section, "sendOnInput", booleanValues, "sendOnInput", "true");
		// A single-input gate gets no trigger mask, since there is nothing to select between.
		if (inputs > 1) {
			this.writeTriggerMask(section, inputs);
		}
		
		// Every datapoint in the input group is written as input-obj, in list order.
		this.writeObjects(section, "logicFunction.obj.input", "input-obj");

		this.writeObject(section, "logicFunction.obj.output", "output-obj");

		this.writeLockObj(section, "logicFunction.obj.lock");

		this.xml.closeElement();
	}

	/**
	 * No wrapper element; each multiplexer is written flat inside logic-functions.
	 */
	private void writeMultiplexers(ConfigNode multiplexersSection) throws IOException {
		for (Enumeration e = multiplexersSection.children(); e.hasMoreElements();) {
			this.writeMultiplexer((ConfigNode)e.nextElement());
		}
	}

	private void writeMultiplexer(ConfigNode section) throws IOException {
	  // The element name follows the mapped operation: a mapped op starting with "mux" gives a mux
	  // element, and any other gives demux.
	  final String op = this.mapValue(muxOps, section.getValue("op"));

	  final String elementName = op.startsWith("mux") ? "mux" : "demux";
	  
		this.xml.openElement(elementName);

		this.writeField(section, "name", "name");
		this.writeText("op", op);
		this.writeField(section, "dpt", "type");
		this.writeMappedFieldOrDefault(section, "sendOnControl", booleanValues, "sendOnControl", "false");

		this.writeObjects(section, "logicFunction.obj.input", "input-obj");

		this.writeObjects(section, "logicFunction.obj.output", "output-obj");

    // Single-bit control objects are numbered, wider ones share one tag
    int count = 0;
  	// Only single-bit control objects advance the counter: three 1-bit controls become
  	// control0-obj, control1-obj and control2-obj, while every wider control is written as
  	// control-obj.
  	for (Iterator o = section.getDatapointList("mux.obj.control").iterator(); o.hasNext();) {
  		final DatapointNode dpNode = (DatapointNode)o.next();
  		final String tag;
  		if (dpNode.getSize().getBitCount() == 1) {
  			tag = "control" + (count++) + "-obj";
  		} else {
  			tag = "control-obj";
  		}
  		this.writeObjectSection(dpNode, tag);
  	}
    
		this.writeLockObj(section, "logicFunction.obj.lock");

		this.xml.closeElement();
	}

	/**
	 * No wrapper element; each comparator is written flat inside logic-functions.
	 */
	private void writeComparators(ConfigNode comparatorsSection) throws IOException {
		for (Enumeration e = comparatorsSection.children(); e.hasMoreElements();) {
			this.writeComparator((ConfigNode)e.nextElement());
		}
	}

	private void writeComparator(ConfigNode section) throws IOException {
		this.xml.openElement("comparator");

		this.writeField(section, "name", "name");
		// The comparator op is mapped through comparatorOps, unlike the arithmetic op, which is
		// written raw.
		this.writeMappedFieldOrDefault(section, "op", comparatorOps, "op", ""); 
		this.writeFieldOrDefault(section, "objs", "objs", "2o");
		this.writeField(section, "dpt", "type");
		this.writeMappedFieldOrDefault(section, "format", formats, "format", "");
		this.writeMappedFieldOrDefault(section, "sendOnInput", booleanValues, "sendOnInput", "true");
		
		this.writeFieldOrDefault(section, "hysteresis", "hysteresis", "0");

		this.writeFieldOrDefault(section, "threshold", "threshold", "0");
		// The element names are "true" and "false", and each action is omitted when it maps to its
		// default, "1" and "0".
		this.writeMappedFieldOrDefault(section, "actionTrue", comparatorActions, "true", "1");
		this.writeMappedFieldOrDefault(section, "actionFalse", comparatorActions, "false", "0");
		// With the "1o1c" layout the second operand is the constant valueB, formatted for the
		// comparator's dpt. Any other layout, including a null objs value, writes a two-input
		// trigger mask instead.
		if ("1o1c".equals(section.getValue("objs"))) {
			final ParameterTelegram valueB = (ParameterTelegram)section.getParameter("valueB");
			final String dpt = this.valueToString(section.getValue("dpt"), "");
			this.writeText("valueB", this.formatTelegramValue(
					valueB.getValue(),
					dpt,
					valueB.getEditorType()));
			
		} else {
			this.writeTriggerMask(section, 2);
		}

		this.writeObjects(section, "comparator.obj.input", "input-obj");

		this.writeObject(section, "logicFunction.obj.output", "output-obj");

		this.writeLockObj(section, "logicFunction.obj.lock");

		this.xml.closeElement();
	}

	/**
	 * No wrapper element; each delayer is written flat inside logic-functions.
	 */
	private void writeDelayers(ConfigNode delayersSection) throws IOException {
		for (Enumeration e = delayersSection.children(); e.hasMoreElements();) {
			this.writeDelayer((ConfigNode)e.nextElement());
		}
	}

	/**
	 * Base and cancel-on-next are mapped and always written, and factor and dpt are always written
	 * too, even when null.
	 */
	private void writeDelayer(ConfigNode section) throws IOException {
		this.xml.openElement("delayer");

		this.writeField(section, "name", "name");
		this.writeMappedField(section, "base", delayBases, "delayBase");
		this.writeMappedField(section, "newEvent", cancelOnNextValues, "cancelOnNext");
		this.writeField(section, "factor", "delayFactor");
		this.writeField(section, "dpt", "type");
		
		this.writeObject(section, "logicFunction.obj.input", "input-obj");

		this.writeObject(section, "logicFunction.obj.output", "output-obj");

		this.writeLockObj(section, "logicFunction.obj.lock");

		this.xml.closeElement();
	}

	/**
	 * No wrapper element; each converter is written flat inside logic-functions.
	 */
	private void writeConverters(ConfigNode convertersSection) throws IOException {
		for (Enumeration e = convertersSection.children(); e.hasMoreElements();) {
			this.writeConverter((ConfigNode)e.nextElement());
		}
	}

	private void writeConverter(ConfigNode section) throws IOException {
		this.xml.openElement("converter");

		this.writeField(section, "name", "name");
		this.writeField(section, "dpt", "type");
		
		// A numeric converter writes only its source type; any other converter writes a format and
		// the two constant values value0 and value1, both formatted for the target dpt.
		if ("numeric".equals(section.getValue("type"))) {
			this.writeField(section, "fromDpt", "fromType");
			
		} else {
			this.writeMappedFieldOrDefault(section, "format", formats, "format", "");

			final ParameterTelegram value0 = (ParameterTelegram)section.getParameter("value0");
			final ParameterTelegram value1 = (ParameterTelegram)section.getParameter("value1");

			final String dpt = (String)section.getValue("dpt");
			this.writeText("value0", this.formatTelegramValue(value0.getValue(), dpt, value0.getEditorType()));
			this.writeText("value1", this.formatTelegramValue(value1.getValue(), dpt, value1.getEditorType()));
		}

		this.writeObject(section, "logicFunction.obj.input", "input-obj");
		this.writeObject(section, "logicFunction.obj.output", "output-obj");

		this.writeLockObj(section, "logicFunction.obj.lock");

		this.xml.closeElement();
	}

	/**
	 * No wrapper element; each arithmetic function is written flat inside logic-functions.
	 */
	private void writeArithmeticFuncs(ConfigNode section) throws IOException {
		for (Enumeration e = section.children(); e.hasMoreElements();) {
			this.writeArithmeticFunc((ConfigNode)e.nextElement());
		}
	}

	private void writeArithmeticFunc(ConfigNode section) throws IOException {
		this.xml.openElement("arithmetic");

		this.writeField(section, "name", "name");
		// op is written as stored, without a mapping table.
		this.writeField(section, "op", "op"); 
		this.writeFieldOrDefault(section, "objs", "objs", "2o");
		this.writeField(section, "dpt", "type");
		this.writeMappedFieldOrDefault(section, "format", formats, "format", "");
		this.writeMappedFieldOrDefault(section, "sendOnInput", booleanValues, "sendOnInput", "true");
		// The "1o1c" constant goes through formatScaled with its editor type and not through the
		// dpt, so 50 with PERCENT is written as "127.5" whatever the dpt is.
		if ("1o1c".equals(section.getValue("objs"))) {
			final ParameterTelegram valueB = (ParameterTelegram)section.getParameter("valueB");
			this.writeText(
					"valueB",
					formatScaled((Number)valueB.getValue(), valueB.getEditorType()));
		} else {
			this.writeTriggerMask(section, 2);
		}

		this.writeObjects(section, "arithmetic.obj.input", "input-obj");

		this.writeObject(section, "logicFunction.obj.output", "output-obj");

		this.writeLockObj(section, "logicFunction.obj.lock");

		this.xml.closeElement();
	}

	/**
	 * Writes a lock-obj only when the section holds the lock datapoint; sendOnUnlock and lockValue
	 * are read from the owning section, not from the datapoint, and are omitted at their defaults.
	 */
	private void writeLockObj(ConfigNode node, String objId) throws IOException {
		final DatapointNode lockObj;
		if ((lockObj = node.getDatapoint(objId)) != null) {
			this.xml.openElement("lock-obj");

			this.writeMappedFieldOrDefault(node, "sendOnUnlock", booleanValues, "sendOnUnlock", "false");

			this.writeMappedFieldOrDefault(node, "lockValue", lockValues, "lockValue", "1");

			this.writeObjectBody(lockObj);

			this.xml.closeElement();
		}
	}

	/**
	 * Nothing is written unless selectiveTrigger is true; the flag is unboxed, so it must be
	 * present on any section that reaches this call.
	 */
	private void writeTriggerMask(ConfigNode section, int inputs) throws IOException {
		final boolean selectiveTrigger = ((Boolean)section.getValue("selectiveTrigger")).booleanValue();
		if (selectiveTrigger) {
			// Bit n is set when input n+1 triggers the function
			int triggerMask = 0;
			for (int input = 0; input < inputs; input++) {
				// Trigger parameters are numbered from 1 and compared with the string "1": three
				// inputs with trigger1 and trigger3 set give 1 | 4 = 5.
				if ("1".equals(section.getValue("trigger" + (input + 1)))) {
					triggerMask |= 1 << input;
				}
			}
			this.writeText("triggerMask", String.valueOf(triggerMask));
		}
	}

	/**
	 * Each zone's id is its own number without a minus-one adjustment, and its pages are passed
	 * with isTopLevel false, so a page without components writes nothing at all.
	 */
	private void writeZones(ConfigNode zonesSection) throws IOException {
		this.xml.openElement("zones");
		for (Enumeration e = zonesSection.children(); e.hasMoreElements();) {
			final ConfigNode zoneSection = (ConfigNode)e.nextElement();
			this.xml.openElement("zone");

			this.writeText("id", Integer.toString(zoneSection.getNumber()));
			this.writeField(zoneSection, "name", "name");
			this.writeImage("background", "bgWidth", "bgHeight", (ImageEntry)zoneSection.getValue("zoneBg"));

			for (Enumeration pe = zoneSection.children(); pe.hasMoreElements();) {
				this.writeZone((ConfigNode)pe.nextElement(), false);
			}

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * The section element is opened lazily by the first component, so its type comes from that
	 * first component alone: hvac if it is an hvac component, otherwise control with a layout.
	 * anySection records whether an element was opened, so only then is it closed.
	 */
	private void writeZone(ConfigNode pageSection, boolean isTopLevel) throws IOException {
		boolean anySection = false;
		for (Enumeration pe = pageSection.children(); pe.hasMoreElements();) {
			final ConfigNode componentSection = (ConfigNode)pe.nextElement();
			if (!anySection) {
				anySection = true;
				this.writeSectionHeader(pageSection);
				if (componentSection.getTypeId().equals("componentId.hvac")) {
					this.writeText("type", "hvac");
					
				} else {
					this.writeText("type", "control");
					
					// The layout falls back to layoutHeadless when layout is null, and an empty
					// layout is left out.
					Object layout = pageSection.getValue("layout");
					if (layout == null) {
						layout = pageSection.getValue("layoutHeadless");
					}
					this.writeValueOrDefault("layout", layout, "");
				}
			}

			this.writeComponent(componentSection);
		}
		// Only top-level pages get a placeholder section of type "undefined" when they hold no
		// components.
		if (!anySection && isTopLevel) {
			this.writeSectionHeader(pageSection);
			this.writeText("type", "undefined");
			anySection = true;
		}
		if (anySection) {
			this.xml.closeElement();
		}
	}

	/**
	 * Opens a section element and leaves it open; writeZone closes it after the type and the
	 * components are written.
	 */
	private void writeSectionHeader(ConfigNode pageSection) throws IOException {
		this.xml.openElement("section");
		this.writeField(pageSection, "name", "name");
		this.writeFieldOrDefault(pageSection, "icon", "icon", "");
		// The access level is written only when the page has one and it maps to a non-empty text.
		this.writeFieldIfSet(pageSection, "accessLevel", "accessLevel");
	}

	/**
	 * Writes one component element chosen by exact type id; an id matching no branch writes
	 * nothing. Several branches throw RuntimeException on values they don't accept.
	 */
	private void writeComponent(ConfigNode componentSection) throws IOException {
		final String typeId = componentSection.getTypeId();

		if (typeId.equals("componentId.undefined")) {
			this.xml.openElement("empty-control");
			this.writeField(componentSection, "name", "name");
			this.xml.closeElement();

		} else if (typeId.equals("componentId.indicator")) {
			this.xml.openElement("indicator");
			this.writeSharedHeader(componentSection);
			// Every datapoint of the indicator is written as value-obj, in the iteration order of
			// its datapoint map.
			for (Iterator o = componentSection.getDatapointMap().values().iterator(); o.hasNext();) {
				this.writeObjectSection((DatapointNode)o.next(), "value-obj");
			}
			this.xml.closeElement();

		} else if (typeId.equals("componentId.pushButton")) {
			this.xml.openElement("push-button");
			this.writeSharedHeader(componentSection);

			// dpt is read as text with an empty default, and formatTelegramValue compares it
			// against the known types.
			final String dpt = this.valueToString(componentSection.getValue("dpt"), "");
			final String mode = (String)componentSection.getValue("mode");
			// Each mode writes its own set of telegram values; "toggle" writes only the mapped
			// toggle value under the element name mode, and any other mode throws after
			// push-button has been opened.
			if ("single".equals(mode)) {
				this.writeText("mode", "single");
				this.writeTelegramValue("value", dpt, componentSection.getValue("value"));
				
			} else if ("flank".equals(mode)) {
				this.writeText("mode", "flank");
				this.writeTelegramValue("pressValue", dpt, componentSection.getValue("pressValue"));
				this.writeTelegramValue("releaseValue", dpt, componentSection.getValue("releaseValue"));
				
			} else if ("press".equals(mode)) {
				this.writeText("mode", "press");
				this.writeTelegramValue("shortPressValue", dpt, componentSection.getValue("shortPressValue"));
				this.writeTelegramValue("longPressValue", dpt, componentSection.getValue("longPressValue"));
				
			} else if ("options".equals(mode)) {
				this.writeText("mode", "options");
				this.writeMappedField(componentSection, "optionType", optionTypes, "options");
			
			} else if ("toggle".equals(mode)) {
				this.writeMappedField(componentSection, "toggle", toggleModes, "mode");
					
			} else {
				throw new RuntimeException("Invalid push button mode: " + mode);
			}

			for (Iterator o = componentSection.getDatapointMap().values().iterator(); o.hasNext();) {
				this.writeObjectSection((DatapointNode)o.next(), "value-obj");
			}

			// Options are written for every mode, but writeOptions emits nothing unless the
			// component has an options count.
			this.writeOptions(componentSection, dpt);

			this.xml.closeElement();

		} else if (typeId.equals("componentId.lamp")) {
			String mode = "simple";
			final DatapointNode dimObj = componentSection.getDatapoint("lamp.obj.dim");
			final DatapointNode valueObj = componentSection.getDatapoint("lamp.obj.value");
			// The lamp stays in simple mode unless it has a dim or value datapoint; then longPress
			// must be "direct" or "dialog". The check runs before the lamp element is opened, so
			// an invalid option throws with nothing written for this lamp.
			if (dimObj != null || valueObj != null) {
				final String longPressAction = (String)componentSection.getValue("longPress");
				if ("direct".equals(longPressAction)) {
					mode = "direct";
					
				} else if ("dialog".equals(longPressAction)) {
					mode = "dialog";

				} else {
					throw new RuntimeException("Invalid option: " + longPressAction);
				}
			}
			this.xml.openElement("lamp");
			this.writeField(componentSection, "name", "name");
			this.writeText("mode", mode);
			this.writeObject(componentSection, "attrib.variable.value.conmutacion", "switch-obj");
			this.writeObjectSection(dimObj, "dimmer-obj");
			this.writeObjectSection(valueObj, "value-obj");
			this.writeObject(componentSection, "lamp.obj.switchStatus", "switch-status-obj");
			this.writeObject(componentSection, "lamp.obj.valueStatus", "value-status-obj");
			this.xml.closeElement();

		} else if (typeId.equals("componentId.blind")) {
			this.xml.openElement("blind");
			this.writeField(componentSection, "name", "name");
			this.writeObject(componentSection, "blind.obj.move", "move-obj");
			this.writeObject(componentSection, "blind.obj.step", "step-obj");
			this.writeObject(componentSection, "blind.obj.value", "value-obj");
			this.writeObject(componentSection, "blind.obj.upStatus", "up-status-obj");
			this.writeObject(componentSection, "blind.obj.downStatus", "down-status-obj");
			this.writeObject(componentSection, "blind.obj.valueStatus", "value-status-obj");
			this.xml.closeElement();

		} else if (typeId.equals("componentId.hvac")) {
			this.xml.openElement("hvac");

			String hvacType = (String)componentSection.getValue("type");
			// The stored type is mapped for output, but the branches below compare the raw stored
			// string.
			this.writeText("type", this.mapValue(ProjectXmlBase.hvacTypes, hvacType));
			int vendorModel = 0;

			// For this vendor type the model string picks vendorModel 1 to 5. An unlisted model
			// keeps 0, which no later switch case matches, so its fan speed and vane strings stay
			// empty.
			if ("intesis".equals(hvacType)) {
				final String model = (String)componentSection.getValue("model-intesis");
				this.writeText("model", model);
				if ("ME-AC-KNX-1i".equals(model)) {
					vendorModel = 1;
				} else if ("PA-AC-KNX-1i".equals(model)) {
					vendorModel = 2;
				} else if ("DK-AC-KNX-1i".equals(model)) {
					vendorModel = 3;
				} else if ("DK-RC-KNX-1".equals(model)) {
					vendorModel = 4;
				} else if ("MH-RC-KNX-1i".equals(model)) {
					vendorModel = 5;
				}

			} else if ("irsc".equals(hvacType)) {
				// This type also writes a version, left out when it is "old".
				this.writeFieldOrDefault(componentSection, "version-irsc", "version", "old");
			}

			if ("standard".equals(hvacType)) {
				this.writeMappedField(componentSection, "tMode", thermostatModes, "thermostatMode");
				this.writeText("machineMode", "none");
				
			} else if ("hc".equals(hvacType) || "fancoil".equals(hvacType)) {
				// Mode letters are appended in the fixed order a, h, c, v, d, so auto and cool
				// give "ac".
				String machineModes = "";
				if ((Boolean)componentSection.getValue("mModeAuto")) {
					machineModes += "a";
				}
				if ((Boolean)componentSection.getValue("mModeHeat")) {
					machineModes += "h";
				}
				if ((Boolean)componentSection.getValue("mModeCool")) {
					machineModes += "c";
				}
				if ((Boolean)componentSection.getValue("mModeVent")) {
					machineModes += "v";
				}
				if ((Boolean)componentSection.getValue("mModeDry")) {
					machineModes += "d";
				}
				this.writeMappedField(componentSection, "tMode", thermostatModes, "thermostatMode");
				this.writeMappedField(componentSection, "mMode", ProjectXmlBase.machineModes, "machineMode");
				this.writeText("machineModes", machineModes);
				
			} else if ("mitsubishi".equals(hvacType) || "irsc".equals(hvacType)) {
				// Both of these types get a fixed mode list and a 1-byte machine mode with no
				// thermostat mode.
				final String machineModes = "ahdcv";
				this.writeText("thermostatMode", "none");
				this.writeText("machineMode", "1byte");
				this.writeText("machineModes", machineModes);

			} else if ("intesis".equals(hvacType)) {
				// Model 2 sets plus and allNew, model 1 sets only allNew, and model 5 sets
				// vanePos. The || short-circuits, so each flag is read only for the models that
				// test it. Model 2 with heat on and vent off gives "cdah".
				final boolean plus = vendorModel == 2;
				final boolean allNew = vendorModel == 1 || plus;
				final boolean vanePos = vendorModel == 5;
				String machineModes = "cd";
				if (!vanePos || (Boolean)componentSection.getValue("mModeAuto")) {
					machineModes += "a";
				}
				if (!allNew || (Boolean)componentSection.getValue("mModeVent")) {
					machineModes += "v";
				}
				if (!plus || (Boolean)componentSection.getValue("mModeHeat")) {
					machineModes += "h";
				}
				if ((Boolean)componentSection.getValue("mModeHeatPlus")) {
					machineModes += "p";
				}
				if ((Boolean)componentSection.getValue("mModeCoolPlus")) {
					machineModes += "q";
				}
				this.writeText("thermostatMode", "none");
				this.writeText("machineMode", "1byte");
				this.writeText("machineModes", machineModes);

			} else {
				throw new RuntimeException("Unknown type: " + hvacType);
			}

			if ("mitsubishi".equals(hvacType)) {
				this.writeText("fanSpeeds", "al12h");
				this.writeText("vanePos", "ah123vs");
				
			} else if ("intesis".equals(hvacType)) {
				if ((Boolean)componentSection.getValue("fanSpeed")) {
					String fanSpeeds = "";
					// Models 1, 4 and 5 use the stored fanSpeeds string, and model 1 also appends
					// "a" when fanSpeedsAuto is set; models 2 and 3 get a fixed list.
					switch (vendorModel) {
						case 1:
							fanSpeeds = (String)componentSection.getValue("fanSpeeds");
							if ((Boolean)componentSection.getValue("fanSpeedsAuto")) {
								fanSpeeds += "a";
							}
							break;
						case 5:
							fanSpeeds = (String)componentSection.getValue("fanSpeeds");
							break;
						case 3:
							fanSpeeds = "12345a";
							break;
						case 2:
							fanSpeeds = "12345a";
							break;
						case 4:
							fanSpeeds = (String)componentSection.getValue("fanSpeeds");
							break;
					}
					this.writeText("fanSpeeds", fanSpeeds);
				}
			
				if ((Boolean)componentSection.getValue("vanePos")) {
					String vanePos = "";
					switch (vendorModel) {
						case 1:
							// Model 1 always appends "s" to its stored positions, then "a" when
							// vanePositionsAuto is set.
							vanePos = (String)componentSection.getValue("vanePositions") + "s";
							if ((Boolean)componentSection.getValue("vanePositionsAuto")) {
								vanePos += "a";
							}
							break;
						case 2:
							vanePos = "12345a";
							break;
						case 5:
							vanePos = "1234s";
							break;
						case 3:
							vanePos = "st";
							break;
						case 4:
							vanePos = "12345s";
							break;
					}
					this.writeText("vanePos", vanePos);
				}
			
				// Only models 2 and 3 have horizontal positions; any other model with vanePosH set
				// writes an empty vanePosH element.
				if ((Boolean)componentSection.getValue("vanePosH")) {
					String hVanePos = "";
					switch (vendorModel) {
						case 2:
							hVanePos = "12345a";
							break;
						case 3:
							hVanePos = "st";
							break;
					}
					this.writeText("vanePosH", hVanePos);
				}
			}

			this.writeFieldOrDefault(componentSection, "maxTargetTemp", "maxTargetTemp", "");
			this.writeFieldOrDefault(componentSection, "minTargetTemp", "minTargetTemp", "");
			
			// The vendor type is always written as enabled; other types only when alwaysEnabled
			// holds the string "true".
			if ("intesis".equals(hvacType) || "true".equals((String)componentSection.getValue("alwaysEnabled"))) {
				this.writeText("alwaysEnabled", "true");
			}
		
			// Several ids share one tag, such as activate-obj; each component carries only the
			// datapoints for its type, and missing ones write nothing.
			this.writeObject(componentSection, "hvac.obj.activate.io", "activate-obj");
			this.writeObject(componentSection, "hvac.obj.activate.o", "activate-obj");
			this.writeObject(componentSection, "hvac.obj.activate.i", "activate-status-obj");
			this.writeObject(componentSection, "hvac.obj.tMode", "tmode-obj");
			this.writeObject(componentSection, "hvac.obj.tMode.comfort", "comfort-tmode-obj");
			this.writeObject(componentSection, "hvac.obj.tMode.standby", "standby-tmode-obj");
			this.writeObject(componentSection, "hvac.obj.tMode.economy", "economy-tmode-obj");
			this.writeObject(componentSection, "hvac.obj.tMode.protect", "protect-tmode-obj");
			this.writeObject(componentSection, "hvac.obj.targetTemp", "target-temp-obj");
			this.writeObject(componentSection, "hvac.obj.currentTemp", "current-temp-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.auto", "auto-mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.heat", "heat-mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.cool", "cool-mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.dry", "dry-mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.vent", "vent-mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.hc", "hc-mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.io", "mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.o", "mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.i", "mmode-status-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.heatPlus.o", "heat-plus-mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.heatPlus.i", "heat-plus-mmode-status-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.coolPlus.o", "cool-plus-mmode-obj");
			this.writeObject(componentSection, "hvac.obj.mMode.coolPlus.i", "cool-plus-mmode-status-obj");
			this.writeObject(componentSection, "hvac.obj.fanSpeedPct.io", "fan-speed-obj");
			this.writeObject(componentSection, "hvac.obj.fanSpeed.o", "fan-speed-obj");
			this.writeObject(componentSection, "hvac.obj.fanSpeed.i", "fan-speed-status-obj");
			this.writeObject(componentSection, "hvac.obj.fanSpeedAuto.o", "fan-speed-auto-obj");
			this.writeObject(componentSection, "hvac.obj.fanSpeedAuto.i", "fan-speed-auto-status-obj");
			this.writeObject(componentSection, "hvac.obj.vane.o", "vane-obj");
			this.writeObject(componentSection, "hvac.obj.vane.i", "vane-status-obj");
			this.writeObject(componentSection, "hvac.obj.vanePos.o", "vane-pos-obj");
			this.writeObject(componentSection, "hvac.obj.vanePos.i", "vane-pos-status-obj");
			this.writeObject(componentSection, "hvac.obj.vaneAuto.o", "vane-auto-obj");
			this.writeObject(componentSection, "hvac.obj.vaneAuto.i", "vane-auto-status-obj");
			this.writeObject(componentSection, "hvac.obj.vaneSwing.o", "vane-swing-obj");
			this.writeObject(componentSection, "hvac.obj.vaneSwing.i", "vane-swing-status-obj");
			this.writeObject(componentSection, "hvac.obj.vaneHPos.o", "vaneh-pos-obj");
			this.writeObject(componentSection, "hvac.obj.vaneHPos.i", "vaneh-pos-status-obj");
			this.writeObject(componentSection, "hvac.obj.vaneHAuto.o", "vaneh-auto-obj");
			this.writeObject(componentSection, "hvac.obj.vaneHAuto.i", "vaneh-auto-status-obj");
			this.writeObject(componentSection, "hvac.obj.vaneHSwing.o", "vaneh-swing-obj");
			this.writeObject(componentSection, "hvac.obj.vaneHSwing.i", "vaneh-swing-status-obj");

			this.xml.closeElement();

		} else if (typeId.equals("componentId.regulation")) {
			this.writeRegulation(componentSection);

		} else if (typeId.equals("componentId.numberKeypad")) {
			this.writeNumberKeypad(componentSection);

		} else if (typeId.equals("componentId.textKeypad")) {
			this.writeTextKeypad(componentSection);

		} else if (typeId.equals("componentId.sceneButton")) {
			this.xml.openElement("scene-button");
			this.writeField(componentSection, "name", "name");
			ConfigNode scene;
			// The associated scene is written zero-based, and left out for a null reference or one
			// of type entityType.none.
			if ((scene = (ConfigNode)componentSection.getValue("attrib.parameter.id.escena.asociada")) != null && !scene.getTypeId().equals("entityType.none")) {
				this.writeText("id", String.valueOf(scene.getNumber() - 1));
			}
			this.writeMappedFieldOrDefault(componentSection, "memorize", booleanValues, "memorize", "true");
			this.xml.closeElement();

		} else if (typeId.equals("componentId.forcedButton")) {
			this.xml.openElement("forced-button");
			this.writeField(componentSection, "name", "name");
			final String fbStatus = (String)componentSection.getValue("status");
			// The status must be "text" or "icon", or the method throws after forced-button is
			// open; each of the four texts or icons is left out when empty or null.
			if ("text".equals(fbStatus)) {
				this.writeText("status", "text");
				this.writeValueOrDefault(
						"textUnforcedOff",
						componentSection.getValue("textUnforcedOff"),
						"");
				this.writeValueOrDefault(
						"textUnforcedOn",
						componentSection.getValue("textUnforcedOn"),
						"");
				this.writeValueOrDefault(
						"textForcedOff",
						componentSection.getValue("textForcedOff"),
						"");
				this.writeValueOrDefault(
						"textForcedOn",
						componentSection.getValue("textForcedOn"),
						"");
				
			} else if ("icon".equals(fbStatus)) {
				this.writeText("status", "icon");
				this.writeValueOrDefault(
						"iconUnforcedOff",
						componentSection.getValue("iconUnforcedOff"),
						"");
				this.writeValueOrDefault(
						"iconUnforcedOn",
						componentSection.getValue("iconUnforcedOn"),
						"");
				this.writeValueOrDefault(
						"iconForcedOff",
						componentSection.getValue("iconForcedOff"),
						"");
				this.writeValueOrDefault(
						"iconForcedOn",
						componentSection.getValue("iconForcedOn"),
						"");
				
			} else {
				throw new RuntimeException("Unexpected option: " + fbStatus);
			}
			this.writeObject(componentSection, "attrib.variable.value.conmutacion", "switch-obj");
			this.writeObject(componentSection, "attrib.object.id.accionamiento.forzado", "forced-obj");
			this.xml.closeElement();

		} else if (typeId.equals("componentId.color")) {
			this.xml.openElement("color-control");
			this.writeField(componentSection, "name", "name");
			this.writeObject(componentSection, "color.obj.rValue", "r-value-obj");
			this.writeObject(componentSection, "color.obj.gValue", "g-value-obj");
			this.writeObject(componentSection, "color.obj.bValue", "b-value-obj");
			this.writeObject(componentSection, "color.obj.rValueStatus", "r-value-status-obj");
			this.writeObject(componentSection, "color.obj.gValueStatus", "g-value-status-obj");
			this.writeObject(componentSection, "color.obj.bValueStatus", "b-value-status-obj");
			this.xml.closeElement();
		}
	}

	/**
	 * The options value is a count N, read as text; options i from 1 to N read text<i> or icon<i>
	 * together with value<i>. An optionType other than text or icon runs the loop without writing
	 * anything.
	 */
	private void writeOptions(ConfigNode componentSection, String dpt) throws IOException {
		final Object options;
		if ((options = componentSection.getValue("options")) != null) {
			final String optionType = (String)componentSection.getValue("optionType");
			final int count = Integer.parseInt(options.toString());
			for (int i = 0; i < count; i++) {
				if ("text".equals(optionType)) {
					this.xml.openElement("option");
					this.writeValueOrDefault(
							"text",
							componentSection.getValue("text" + (i + 1)),
							"");
					this.writeTelegramValue(
							"value",
							dpt,
							componentSection.getValue("value" + (i + 1)));
					this.xml.closeElement();
					
				} else if ("icon".equals(optionType)) {
					this.xml.openElement("option");
					this.writeValueOrDefault(
							"icon",
							componentSection.getValue("icon" + (i + 1)),
							"");
					this.writeTelegramValue(
							"value",
							dpt,
							componentSection.getValue("value" + (i + 1)));
					this.xml.closeElement();
				}
			}
		}
	}

	/**
	 * Formats with editor type -1 instead of a parameter's own editor type; for dpts outside the
	 * explicitly handled list, the result is whatever the -1 case of formatTelegramValue gives.
	 */
	private void writeTelegramValue(String name, String dpt, Object parameterValue) throws IOException {
		this.writeText(name, this.formatTelegramValue(parameterValue, dpt, -1));
	}

	/**
	 * Shared header first, then every datapoint as value-obj; the number and text keypads below
	 * have the same shape.
	 */
	private void writeRegulation(ConfigNode componentSection) throws IOException {
		this.xml.openElement("regulation");
		this.writeSharedHeader(componentSection);
		for (Iterator o = componentSection.getDatapointMap().values().iterator(); o.hasNext();) {
			this.writeObjectSection((DatapointNode)o.next(), "value-obj");
		}
		this.xml.closeElement();
	}

	private void writeNumberKeypad(ConfigNode componentSection) throws IOException {
		this.xml.openElement("number-keypad");
		this.writeSharedHeader(componentSection);
		for (Iterator o = componentSection.getDatapointMap().values().iterator(); o.hasNext();) {
			this.writeObjectSection((DatapointNode)o.next(), "value-obj");
		}
		this.xml.closeElement();
	}

	private void writeTextKeypad(ConfigNode componentSection) throws IOException {
		this.xml.openElement("text-keypad");
		this.writeSharedHeader(componentSection);
		for (Iterator o = componentSection.getDatapointMap().values().iterator(); o.hasNext();) {
			this.writeObjectSection((DatapointNode)o.next(), "value-obj");
		}
		this.xml.closeElement();
	}

	/**
	 * Writes type and name, then the status-specific fields, and maps the stored status onto one
	 * of four status types: text, icon, bar or none. A status that matches no branch writes none.
	 */
	private void writeSharedHeader(ConfigNode componentSection) throws IOException {
		this.writeField(componentSection, "dpt", "type");
		this.writeField(componentSection, "name", "name");

	  final String status = (String)componentSection.getValue("status");
		final String statusType;
		boolean withLimits = false;
		if ("fixedText".equals(status)) {
			final Object parameterValue = componentSection.getValue("attrib.variable.value.texto");
			// Fixed text and fixed icon are always written, as an empty string when unset.
			this.writeText("text", this.valueToString(parameterValue, ""));
			statusType = "text";
			
		} else if ("fixedIcon".equals(status)) {
			final Object parameterValue = componentSection.getValue("attrib.parameter.id.icono");
			this.writeText("icon", this.valueToString(parameterValue, ""));
			statusType = "icon";
			
		} else if ("bar".equals(status)) {
			// A bar writes the data format and always forces limits; "number" writes only the data
			// format and is reported as text.
			this.writeDataFormat(componentSection);
			withLimits = true;
			statusType = "bar";
			
		} else if ("freeText".equals(status)) {
			statusType = "text";
			
		} else if ("date".equals(status)) {
			statusType = "text";
			
		} else if ("time".equals(status)) {
			statusType = "text";
			
		} else if ("icon".equals(status)) {
			Object iconOnValue = componentSection.getValue("attrib.parameter.id.icono.on");
			// The on and off icons and texts are omitted when empty, because both the null default
			// and the compared default are "".
			this.writeValueOrDefault("iconOn", this.valueToString(iconOnValue, ""), "");

			Object iconOffValue = componentSection.getValue("attrib.parameter.id.icono.off");
			this.writeValueOrDefault("iconOff", this.valueToString(iconOffValue, ""), "");
			statusType = "icon";
			
		} else if ("text".equals(status)) {
			Object textOnValue = componentSection.getValue("attrib.parameter.id.texto.on");
			this.writeValueOrDefault("textOn", this.valueToString(textOnValue, ""), "");

			Object textOffValue = componentSection.getValue("attrib.parameter.id.texto.off");
			this.writeValueOrDefault("textOff", this.valueToString(textOffValue, ""), "");
			statusType = "text";
			
		} else if ("number".equals(status)) {
 			this.writeDataFormat(componentSection);
			statusType = "text";
			
		} else {
			statusType = "none";
		}
		this.writeText("status", statusType);
		
		final Boolean limits = (Boolean)componentSection.getValue("limits");
		// Limits are written for a bar or when the limits flag is true, but the Send copies only
		// when the flag itself is true: a bar with limits unset writes min and max without minSend
		// and maxSend.
		if (withLimits || (limits != null && limits.booleanValue())) {
			this.writeLimits(componentSection, limits != null && limits.booleanValue());
		}
	}

	/**
	 * Writes every map with its references, followed by all shortcuts, inside one maps element;
	 * the back button is left out when it is "home".
	 */
	private void writeMaps(ConfigNode mapsSection) throws IOException {
		this.xml.openElement("maps");
		this.writeFieldOrDefault(mapsSection, "backButton", "backButton", "home");
		for (Enumeration e = mapsSection.children(); e.hasMoreElements();) {
			final ConfigNode mapSection = (ConfigNode)e.nextElement();
			this.xml.openElement("map");

			// The map id is its own number with no zero-based adjustment, matching the map and
			// zone references below.
			this.writeText("id", Integer.toString(mapSection.getNumber()));
			this.writeField(mapSection, "name", "name");
			this.writeImage("background", "bgWidth", "bgHeight", (ImageEntry)mapSection.getValue("image"));
			
			for (Enumeration pe = mapSection.children(); pe.hasMoreElements();) {
				final ConfigNode refSection = (ConfigNode)pe.nextElement();
				ConfigNode target;
				// A reference without a target, or with entityType.none, becomes empty-ref; only
				// map and zone targets are accepted, and any other target throws with the map
				// element still open.
				if ((target = (ConfigNode)refSection.getValue("target")) == null ||
						target.getTypeId().equals("entityType.none")) {
					this.xml.openElement("empty-ref");
					
				} else if (target.getTypeId().equals("sectionId.map")) {
					this.xml.openElement("map-ref");
					this.writeText("map", String.valueOf(target.getNumber()));
					
				} else if (target.getTypeId().equals("sectionId.zone")) {
					this.xml.openElement("zone-ref");
					this.writeText("zone", String.valueOf(target.getNumber()));
					
				} else {
					throw new RuntimeException("Unknown target: " + target);
				}

				// Each reference's polygon is written using the text form produced by
				// polygonToString.
				this.writeText("polygon", polygonToString((Polygon)refSection.getValue("polygon")));
				this.writeField(refSection, "name", "name");
				this.xml.closeElement();
			}

			this.xml.closeElement();
		}
		
		Object shortcuts;
		if ((shortcuts = mapsSection.getValue("shortcuts")) != null) {
			// Shortcut parameters are numbered from 1 to the stored count, and each target must be
			// non-null, because only the entityType.none case is checked.
			final int count = Integer.parseInt(shortcuts.toString());
			for (int i = 1; i <= count; i++) {
				String icon = (String)mapsSection.getValue("shortcutIcon" + i);
				ConfigNode target = (ConfigNode)mapsSection.getValue("shortcutTarget" + i);
				this.xml.openElement("shortcut");
				this.writeText("icon", icon);
				if (!target.getTypeId().equals("entityType.none")) {
					this.writeText("zone", String.valueOf(target.getNumber()));
				}
				this.xml.closeElement();
			}
		}
		
		this.xml.closeElement();
	}

	/**
	 * Joins the polygon's points in order as "x,y" separated by " ; ": points (10,20) and (30,40)
	 * give "10,20 ; 30,40", and a polygon without points gives an empty string.
	 */
	public static String polygonToString(Polygon polygon) {
		int coordinateNo = 0;
		final StringBuffer output = new StringBuffer();
		for (Iterator pi = polygon.getPoints().iterator(); pi.hasNext();) {
			final Point point = (Point)pi.next();
			if (coordinateNo++ > 0) {
				output.append(" ; ");
			}
			output.append(point.x).append(',').append(point.y);
		}
		return output.toString();
	}

	/**
	 * Writes each email notification; DPT1 notifications carry no data format, and only the value
	 * object that exists among the three sizes is written.
	 */
	private void writeEmailNotifications(ConfigNode section) throws IOException {
		this.xml.openElement("notifications");
		for (Enumeration e = section.children(); e.hasMoreElements();) {
			final ConfigNode notifSection = (ConfigNode)e.nextElement();
			this.xml.openElement("notification");

			this.writeField(notifSection, "name", "name");
			this.writeField(notifSection, "dpt", "type");
			if (!"DPT1".equals(notifSection.getValue("dpt"))) {
				this.writeDataFormat(notifSection);
			}
			// Only the subject goes through MimeCodec.encodeHeader. The text is written as stored.
			this.writeText("subj", MimeCodec.encodeHeader((String)notifSection.getValue("subj")));
			this.writeField(notifSection, "text", "text");
			// The trigger is mapped through the same table that the GSM notifications use.
			this.writeMappedField(notifSection, "trigger", triggers, "trigger");

			this.writeObject(notifSection, "notification.object.1bit", "value-obj");
			this.writeObject(notifSection, "notification.object.1byte", "value-obj");
			this.writeObject(notifSection, "notification.object.2bytes", "value-obj");

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * Writes the optional call action and then every GSM action in child order, inside one actions
	 * element.
	 */
	private void writeGsmActions(ConfigNode section) throws IOException {
		this.xml.openElement("actions");
		ConfigNode callAction;
		if ((callAction = (ConfigNode)section.getValue("callAction")) != null && !callAction.getTypeId().equals("entityType.none")) {
			// The call action is written as its number without subtracting one, unlike the scene
			// and camera references elsewhere in this class.
			this.writeText("callAction", Integer.valueOf(callAction.getNumber()));
		}
		for (Enumeration e = section.children(); e.hasMoreElements();) {
			final ConfigNode actionSection = (ConfigNode)e.nextElement();
			this.xml.openElement("action");

			this.writeField(actionSection, "name", "name");
			this.writeField(actionSection, "dpt", "type");
			if (!"DPT1".equals(actionSection.getValue("dpt"))) {
				this.writeDataFormat(actionSection);
			}
			this.writeField(actionSection, "defaultValue", "defaultValue");

			this.writeObject(actionSection, "gsmAction.object.1bit", "value-obj");
			this.writeObject(actionSection, "gsmAction.object.1byte", "value-obj");
			this.writeObject(actionSection, "gsmAction.object.2bytes", "value-obj");
			
			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * Same layout as the email notifications except that the text goes out without a subject or
	 * header encoding.
	 */
	private void writeGsmNotifications(ConfigNode section) throws IOException {
		this.xml.openElement("notifications");
		for (Enumeration e = section.children(); e.hasMoreElements();) {
			final ConfigNode notifSection = (ConfigNode)e.nextElement();
			this.xml.openElement("notification");

			this.writeField(notifSection, "name", "name");
			this.writeField(notifSection, "dpt", "type");
			if (!"DPT1".equals(notifSection.getValue("dpt"))) {
				this.writeDataFormat(notifSection);
			}
			this.writeField(notifSection, "text", "text");
			this.writeMappedField(notifSection, "trigger", triggers, "trigger");

			this.writeObject(notifSection, "notification.object.1bit", "value-obj");
			this.writeObject(notifSection, "notification.object.1byte", "value-obj");
			this.writeObject(notifSection, "notification.object.2bytes", "value-obj");
			
			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * Two or more door phones are wrapped in door-phones with the common type written once;
	 * exactly one is written as a bare door-phone that carries its own type; zero writes nothing.
	 */
	private void writeDoorPhones(ConfigNode doorPhonesSection) throws IOException {
		final String commonType = (String)doorPhonesSection.getValue("type");
		int count = doorPhonesSection.getChildCount();
		if (count > 1) {
			this.xml.openElement("door-phones");
			this.writeText("enabled", "true");
			this.writeText("type", commonType);

			for (Enumeration e = doorPhonesSection.children(); e.hasMoreElements();) {
				final ConfigNode doorPhoneSection = (ConfigNode)e.nextElement();
				this.xml.openElement("door-phone");
				this.writeDoorPhone(doorPhoneSection, commonType, true);
				this.xml.closeElement();
			}

			this.xml.closeElement();
			
		} else if (count == 1) {
			this.xml.openElement("door-phone");
			this.writeText("enabled", "true");
			this.writeDoorPhone(doorPhonesSection.getChildAt(0), commonType, false);
			this.xml.closeElement();
		}
	}

	private void writeDoorPhone(ConfigNode doorPhoneSection, String commonType, boolean child) throws IOException {

		// Holds the attribute name and value pairs that some door-phone types add; since Hashtable
		// has no defined iteration order, the attribute elements can come out in any order.
		final Hashtable attribs = new Hashtable();

		// The type is repeated for a single door phone or when a station overrides the common type
		boolean writeType = !child;
		final String	stationType = (String)doorPhoneSection.getValue("stationType");
		String type = commonType;
		// Example: with common type "a" and station type "b", the type "b" is written even inside
		// door-phones, and all type-specific fields below follow "b".
		if (stationType != null && !stationType.equals(type)) {
			type = stationType;
			writeType = true;
		}
		if (writeType) {
			this.writeText("type", type);
		}

		// With a separate camera IP, the camIpAddress value is written under the ipAddress tag in
		// place of the door-phone's own address.
		final String ipAddressId = ((Boolean)doorPhoneSection.getValue("hasSeparateCamIp")).booleanValue() ?
																 "camIpAddress" : "ipAddress";

		this.writeField(doorPhoneSection, "name", "name");
		this.writeField(doorPhoneSection, "sipUser", "sipUser");
		this.writeField(doorPhoneSection, ipAddressId, "ipAddress");
		this.writeField(doorPhoneSection, "username", "username");
		this.writeField(doorPhoneSection, "password", "password");
		this.writeField(doorPhoneSection, "doorActions", "doorActions");

		ConfigNode camera;
		if ((camera = (ConfigNode)doorPhoneSection.getValue("cameraRef")) != null && !camera.getTypeId().equals("entityType.none")) {
			// The camera reference is written zero-based; a station with number 2 is written as
			// "1".
			this.writeText("extCamera", Integer.valueOf(camera.getNumber() - 1));
		}

		final String extraButton = (String)doorPhoneSection.getValue("extraButton");
		// door2 and doorLamp enable their feature, "none" writes door2Enabled false, and any other
		// value writes neither.
		if ("door2".equals(extraButton)) {
			this.writeText("door2Enabled", "true");
		} else if ("doorLamp".equals(extraButton)) {
			this.writeText("doorLampEnabled", "true");
			this.writeField(doorPhoneSection, "doorLampTime", "doorLampTime");
		} else if ("none".equals(extraButton)) {
			this.writeText("door2Enabled", "false");
		}

		// Three types add their own fields; two other types record flags in attribs instead of
		// writing elements directly.
		if ("tcs-gateway".equals(type)) {
			this.writeField(doorPhoneSection, "tcsHttpPort", "httpPort");
			
		} else if ("mobotix-t24".equals(type)) {
			final String	mobotixActions = (String)doorPhoneSection.getValue("mobotixActions");
			if ("new".equals(mobotixActions)) {
				this.writeText("mobotixActions", mobotixActions);
				this.writeText("action1", "/control/rcontrol?action=sigout&profile=~Door");
				this.writeText("action2", "/control/rcontrol?action=sigout&profile=~LightTimer");

			} else {
				attribs.put("MobotixOldActions", "true");
			}

		} else if ("2n-helios-ip-pro".equals(type)) {
			final Boolean heliosProFeatures = ((Boolean)doorPhoneSection.getValue("heliosPro"));
			attribs.put("HeliosProFeatures", heliosProFeatures.toString());

			// The MJPEG flag is set when the extra features are off, or when they are on and the
			// encoding is "mjpeg".
			if (!heliosProFeatures.booleanValue() || "mjpeg".equals(doorPhoneSection.getValue("videoEncoding"))) {
				attribs.put("HeliosMjpeg", "true");
			}

		} else if ("behnke-v2".equals(type)) {
			this.writeFieldOrDefault(doorPhoneSection, "behnkeSeries", "behnkeSeries", "");
		}

		if (!attribs.isEmpty()) {
			this.xml.openElement("attributes");

			for (Iterator ai = attribs.entrySet().iterator(); ai.hasNext();) {
				final Map.Entry entry = (Map.Entry)ai.next();

				this.xml.openElement("attribute");
				this.writeText("name", (String)entry.getKey());
				this.writeText("value", (String)entry.getValue());
				this.xml.closeElement();
			}

			this.xml.closeElement();
		}

		// The events block requires doorPhoneEvents to be a non-null Boolean, and
		// writeObjectIfPresent skips datapoints that have no addresses.
		if (((Boolean)doorPhoneSection.getValue("doorPhoneEvents")).booleanValue()) {
			this.xml.openElement("events");

			this.writeObjectIfPresent(doorPhoneSection, "doorPhone.obj.incoming", "incoming-obj");
			this.writeObjectIfPresent(doorPhoneSection, "doorPhone.obj.inprogress", "inprogress-obj");
			this.writeObjectIfPresent(doorPhoneSection, "doorPhone.obj.door1", "door1-obj");
			this.writeObjectIfPresent(doorPhoneSection, "doorPhone.obj.door2", "door2-obj");

			this.xml.closeElement();
		}
	}

	/**
	 * Writes each shared variable with the body of its first child, which must be a DatapointNode.
	 */
	private void writeSharedVarObjs(ConfigNode sharedVarObjsSection) throws IOException {
		this.xml.openElement("shared-var-objs");
		for (Enumeration e = sharedVarObjsSection.children(); e.hasMoreElements();) {
			final ConfigNode section = (ConfigNode)e.nextElement();
			this.xml.openElement("shared-var-obj");

			this.writeField(section, "name", "name");
			this.writeField(section, "remoteId", "remoteId");
			this.writeField(section, "action", "action");
			this.writeMappedField(section, "requestInitialState", booleanValues, "requestInitialState");

			this.writeObjectBody((DatapointNode)section.getChildAt(0));

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * Writes every camera with its model, connection fields and credentials in child order.
	 */
	private void writeCameras(ConfigNode camerasSection) throws IOException {
		this.xml.openElement("cameras");
		for (Enumeration e = camerasSection.children(); e.hasMoreElements();) {
			final ConfigNode section = (ConfigNode)e.nextElement();
			this.xml.openElement("camera");

			this.writeField(section, "name", "name");
			this.writeField(section, "manufacturer", "manufacturer");

			String path = null;
			String aspect = null;

			// Only the model parameter of the chosen manufacturer is set
			String model;
			// The model parameters are tried in a fixed order and the first non-null one wins;
			// aspect and path are read only when every earlier model is null, so only the generic
			// camera writes them.
			if ((model = (String)section.getValue("model-axis")) == null) {
				model = (String)section.getValue("model-mobotix");
			}
			if (model == null) {
				model = (String)section.getValue("model-grandstream");
			}
			if (model == null) {
				model = (String)section.getValue("model-vivotek");
			}
			if (model == null) {
				model = (String)section.getValue("model-generic");
				aspect = (String)section.getValue("aspect");
				path = (String)section.getValue("path");
			}
			if (model != null) {
				this.writeText("model", model);
			}
			if (aspect != null) {
				this.writeText("aspect", aspect);
			}

			final String channel;
			if ((channel = (String)section.getValue("channel")) != null) {
				this.writeText("channel", channel);
			}
			this.writeField(section, "ipAddress", "ipAddress");
			if (path != null) {
				this.writeText("path", path);
			}
			// Each port is written only when its protocol flag is true, and its null default
			// writes any non-null value.
			if (((Boolean)section.getValue("httpProtocol")).booleanValue()) {
				this.writeFieldOrDefault(section, "httpPort", "httpPort", null);
			}
			if (((Boolean)section.getValue("rtspProtocol")).booleanValue()) {
				this.writeFieldOrDefault(section, "rtspPort", "rtspPort", null);
			}
			this.writeField(section, "username", "username");
			this.writeField(section, "password", "password");

			this.xml.closeElement();
		}
		this.xml.closeElement();
	}

	/**
	 * enabled comes from the caller and is mapped through booleanValues; the SMTP fields are
	 * always written.
	 */
	private void writeEmail(ConfigNode email, boolean enabled, ConfigNode notifications) throws IOException {
		this.xml.openElement("email");
		this.writeText("enabled", this.mapValue(booleanValues, Boolean.valueOf(enabled)));
		this.writeField(email, "smtpHost", "smtpHost");
		this.writeField(email, "smtpPort", "smtpPort");
		this.writeMappedField(email, "smtpAuth", booleanValues, "smtpAuth");
		this.writeField(email, "smtpUsername", "smtpUsername");
		this.writeField(email, "smtpPassword", "smtpPassword");
		this.writeField(email, "smtpEncryption", "smtpEncryption");
		this.writeField(email, "emailFrom", "emailFrom");
		this.writeField(email, "emailTo", "emailTo");
		this.writeEmailNotifications(notifications);
		this.xml.closeElement();
	}

	/**
	 * Writes the datapoints of one group in list order, all under the same tag.
	 */
	private void writeObjects(ConfigNode parent, String groupId, String objName) throws IOException {
		for (Iterator o = parent.getDatapointList(groupId).iterator(); o.hasNext();) {
			this.writeObjectSection((DatapointNode)o.next(), objName);
		}
	}

	/**
	 * A datapoint the parent lacks yields null and writes nothing.
	 */
	private void writeObject(ConfigNode parent, String objId, String objName) throws IOException {
		this.writeObjectSection(parent.getDatapoint(objId), objName);
	}

	/**
	 * Unlike writeObject, this also skips a datapoint that has no address children.
	 */
	private void writeObjectIfPresent(ConfigNode parent, String objId, String objName) throws IOException {
		final DatapointNode node;
		if ((node = parent.getDatapoint(objId)) != null && !node.getChildren().isEmpty()) {
			this.writeObjectSection(node, objName);
		}
	}

	/**
	 * A null datapoint writes nothing, which lets the callers pass lookups without checking them
	 * first.
	 */
	private void writeObjectSection(DatapointNode datapoint, String objName) throws IOException {
		if (datapoint != null) {
			this.xml.openElement(objName);
			this.writeObjectBody(datapoint);
			this.xml.closeElement();
		}
	}

	/**
	 * Always writes size and flags; the address list is left out when empty.
	 */
	private void writeObjectBody(DatapointNode datapoint) throws IOException {
		this.writeText("size", datapoint.getSize().getCode());
		this.writeText("flags", datapoint.getFlagString());

		// Comma separated addresses, input addresses prefixed with "i"
		final StringBuffer addresses = new StringBuffer();
		int index = 0;
	  // Addresses keep child order, and inputs get an "i" prefix: 100 followed by an input 200
	  // gives "100,i200".
	  for (Iterator a = datapoint.getChildren().iterator(); a.hasNext();) {
	    final AddressNode address = (AddressNode)a.next();
	    if (index++ > 0) {
	    	addresses.append(",");
	    }
	    if (address.isInput()) {
	    	addresses.append("i");
	    }
	    addresses.append(address.getAddress());
	  }
		this.writeTextIfChanged("addresses", addresses.toString(), "");
	}

	/**
	 * The String overload below is chosen for String arguments, so this one handles Integer and
	 * other objects through toString, and null becomes null text.
	 */
	private void writeText(String name, Object value) throws IOException {
		this.xml.writeElement(name, this.valueToString(value, null));
	}

	private void writeText(String name, String value) throws IOException {
		this.xml.writeElement(name, value);
	}

	/**
	 * A null value writes nothing, and so does a value whose text equals the default.
	 */
	private void writeValueOrDefault(String name, Object value, String defaultValue) throws IOException {
		final String textValue;
		if ((textValue = this.valueToString(value, null)) != null) {
			this.writeTextIfChanged(name, textValue, defaultValue);
		}
	}

	/**
	 * A null default means that any non-null text is written.
	 */
	private void writeTextIfChanged(String name, String textValue, String defaultValue) throws IOException {
		if (textValue != null && !textValue.equals(defaultValue)) {
			this.writeText(name, textValue);
		}
	}

	/**
	 * Always writes the element, even when the parameter is null.
	 */
	private void writeField(ConfigNode section, String param, String name) throws IOException {
		final Object value = section.getValue(param);
		this.writeText(name, value);
	}

	private void writeFieldOrDefault(ConfigNode section, String param, String name, String defaultValue) throws IOException {
		final Object value = section.getValue(param);
		this.writeValueOrDefault(name, value, defaultValue);
	}

	/**
	 * Writes whatever mapValue returns for the raw value, with no default check.
	 */
	private void writeMappedField(ConfigNode section, String param, Strings[] mapping, String name) throws IOException {
		final Object value = section.getValue(param);
		this.writeText(name, this.mapValue(mapping, value));
	}

	/**
	 * The default is compared with the mapped text, so two stored values that map to the same text
	 * are treated alike.
	 */
	private void writeMappedFieldOrDefault(ConfigNode section, String param, Strings[] mapping, String name, String defaultValue) throws IOException {
		final Object value = section.getValue(param);
		final String textValue = this.mapValue(mapping, value);
		this.writeTextIfChanged(name, textValue, defaultValue);
	}

	/**
	 * The image is registered each time it is written, and its size is read with a null
	 * ImageObserver; a null image writes no elements.
	 */
	private void writeImage(String name, String widthTag, String heightTag, ImageEntry image) throws IOException {
		if (image != null) {
			this.writeText(name, this.imageStore.register(image));
			if (widthTag != null) {
				this.writeText(widthTag, Integer.valueOf(image.getImage().getWidth(null)));
			}
			if (heightTag != null) {
				this.writeText(heightTag, Integer.valueOf(image.getImage().getHeight(null)));
			}
		}
	}

	/**
	 * An unset level writes nothing, and so does a level that maps to an empty text.
	 */
	private void writeFieldIfSet(ConfigNode section, String param, String name) throws IOException {
		if(section.getValue(param) == null) {
			return ;
		}

		writeMappedFieldOrDefault(section, param, accessLevels, name, "");
	}

	/**
	 * DPT5 with range 100, 255 or 360 uses fixed scaling and passes the section, so the "fixed"
	 * element is written; any other case reads gain, offset, decimals and unit from the section
	 * and passes null. For example DPT5 with range 255 writes only "fixed", since every other
	 * value equals its default.
	 */
	private void writeDataFormat(ConfigNode section) throws IOException {
		final Object rangeValue = section.getValue("format");
		final String range = this.valueToString(rangeValue, "");

		final Object dptValue = section.getValue("dpt");
		final String dpt = this.valueToString(dptValue, "");

		// DPT5 percent, raw and degree formats use fixed scaling
		if (dpt != null && dpt.equals("DPT5") && range.equals("100")) {
			this.writeScaledValue(section, "0.39215686274509803", "0", "0", "%");
			
		} else if (dpt != null && dpt.equals("DPT5") && range.equals("255")) {
			this.writeScaledValue(section, "1.0", "0", "0", "");
			
		} else if (dpt != null && dpt.equals("DPT5") && range.equals("360")) {
			this.writeScaledValue(section, "1.41176470588235294", "0", "0", "\u00ba");
			
		} else {
			final Object gainValue = section.getValue("attrib.variable.id.ganancia");
			final String gain = this.valueToString(gainValue, "");

			final Object offsetValue = section.getValue("attrib.variable.id.offset");
			final String offset = this.valueToString(offsetValue, "");
	
			final Object formatValue = section.getValue("attrib.variable.id.decimales");
			final String format = this.valueToString(formatValue, "");
	
			final Object suffixValue = section.getValue("attrib.variable.id.unidad");
			final String suffix = this.valueToString(suffixValue, "");

			this.writeScaledValue(null, gain, offset, format, suffix);
		}
	}

	/**
	 * Each field is left out at its default: gain "1.0", offset "0", pattern "#" and suffix "".
	 */
	private void writeScaledValue(ConfigNode section, String gain, String offset, String format, String suffix) throws IOException {
		if(section != null) {
			this.writeMappedFieldOrDefault(section, "format", formats, "fixed", "");
		}

		this.writeTextIfChanged("gain", gain, "1.0");
		this.writeTextIfChanged("offset", offset, "0");

		final String formatStr = decimalPattern(format);

		this.writeTextIfChanged("format", formatStr, "#");
		this.writeTextIfChanged("suffix", suffix, "");
	}

	/**
	 * Each limit and error text is left out when empty; limitsSend repeats every non-empty one
	 * under a matching Send tag.
	 */
	private void writeLimits(ConfigNode section, boolean limitsSend) throws IOException {
		final Object minValue = section.getValue("attrib.parameter.id.limite.inferior");
		final String min = this.valueToString(minValue, "");
		this.writeTextIfChanged("min", min, "");

		final Object maxValue = section.getValue("attrib.parameter.id.limite.superior");
		final String max = this.valueToString(maxValue, "");
		this.writeTextIfChanged("max", max, "");


		final Object underflowTextValue = section.getValue("attrib.parameter.id.texto.error.inferior");
		final String underflowText = this.valueToString(underflowTextValue, "");
		this.writeTextIfChanged("underflowText", underflowText, "");

		final Object overflowTextValue = section.getValue("attrib.parameter.id.texto.error.superior");
		final String overflowText = this.valueToString(overflowTextValue, "");
		this.writeTextIfChanged("overflowText", overflowText, "");

		if (limitsSend) {
			this.writeTextIfChanged("minSend", min, "");
			this.writeTextIfChanged("maxSend", max, "");
			this.writeTextIfChanged("underflowTextSend", underflowText, "");
			this.writeTextIfChanged("overflowTextSend", overflowText, "");
		}
	}

	/**
	 * The decimals count sets the number of '#' after the point: "2" gives "#.##", while "0" or
	 * any non-integer gives "#". The count must be between 0 and 32, or substring throws.
	 */
	private static String decimalPattern(String format) {
		String formatStr = "#";
		try {
			final int decimals = Integer.parseInt(format);
			if(decimals != 0) {
				formatStr = "#" + "." + "################################".substring(0, decimals);
			}
		} catch(NumberFormatException e) {
		}
		return formatStr;
	}

	/**
	 * Returns the default only for null; any other value goes through toString.
	 */
	private static String valueToString(Object parameterValue, String defaultValue) {
		if (parameterValue == null) {
			return defaultValue;

		} else {
			return parameterValue.toString();
		}
	}

	/**
	 * DPT1 to DPT3 are written as integers, so 1.0 gives "1"; DPT10 and DPT11 use the inherited
	 * time and date formats; DPT4 and DPT16 are written as text; everything else is raw or scaled
	 * by editor type. Each branch expects the matching value class, and a mismatch throws a
	 * ClassCastException.
	 */
	private static Object formatTelegramValue(Object parameterValue, String dpt, int editorType) {
		if (dpt.equals("DPT1") ||
				dpt.equals("DPT2") ||
				dpt.equals("DPT3")) {
			return Integer.toString(((Number)parameterValue).intValue());
		} else if (dpt.equals("DPT10")) {
			return timeFormat.format(parameterValue);
		} else if (dpt.equals("DPT11")) {
			return dateFormat.format(parameterValue);
		} else if (dpt.equals("DPT4") || dpt.equals("DPT16")) {
			return parameterValue.toString();

		} else if (editorType == EditorTypes.NONE) {
			// No editor type: the raw value is written
			return parameterValue.toString();
		} else {
			return formatScaled((Number)parameterValue, editorType);
		}
	}

	/**
	 * Editor type PERCENT maps 0..100 and ANGLE maps 0..360 onto 0..255. The result is a float
	 * string: 50 with PERCENT gives "127.5", and 180 with ANGLE gives "127.5". The value is truncated
	 * with intValue before scaling. Any other editor type writes the number unchanged.
	 */
	private static String formatScaled(Number number, int editorType) {
		// Editor types PERCENT and ANGLE scale percent and degree values to 0..255
		switch (editorType) {
		case EditorTypes.PERCENT:
			// Float arithmetic can leave a fraction: 33 percent gives 84.15.
			return String.valueOf(number.intValue() * 255.0F / 100.0F);
		case EditorTypes.ANGLE:
			// 90 degrees gives 63.75.
			return String.valueOf(number.intValue() * 255.0F / 360.0F);
		default:
			// Other editor types keep the value's own text, so a Double 4.5 stays "4.5" and isn't
			// truncated.
			return String.valueOf(number);
		}
	}
}
