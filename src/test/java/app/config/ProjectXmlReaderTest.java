/*
 * Round-trips projects on the event thread through ConfigWriter and the controller's open, import
 * and paste paths. save writes the project both to a file and to an in-memory zip, and returns the
 * zip's entries as text keyed by name, so two saves can be compared as maps. scramble moves every
 * plain parameter off its default before a save, so the round trip also covers non-default values.
 * project builds a file around a chosen config.xml to check refusals, and section and paste copy
 * one node's XML onto another.
 */
package app.config;

import static org.junit.Assert.*;

import app.export.ProjectXmlReader;
import app.export.ProjectXmlWriter;
import app.expression.AddressTree;
import app.i18n.Messages;
import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DatapointNode;
import com.jalrerio.knxview.config.model.params.Parameter;
import com.jalrerio.knxview.config.model.params.ParameterScene;
import com.jalrerio.knxview.config.util.BinUtils;
import com.jalrerio.knxview.config.util.ImageStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Save, open, import and paste through the controller, behind the licence check.
 */
public class ProjectXmlReaderTest extends WindowFixture {

	private static ConfigNode add(String... path) {
		return model.addNode(sec(path));
	}

	// Saves the project to the file and returns the zip's entries by name.
	private static Map<String, String> save(File file) throws Exception {
		ConfigWriter.writeConfig(new FileOutputStream(file));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// A second write, into memory, gives the zip whose entries are read back.
		ConfigWriter.writeConfigZip(zip);
		// A TreeMap keeps the entries ordered by name.
		Map<String, String> entries = new TreeMap<String, String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			entries.put(e.getName(), new String(in.readAllBytes(), "ISO-8859-1"));
		return entries;
	}

	// Gives every parameter without an event another value: a choice its last option, a flag its
	// negation, text "7", a telegram "41", a scene every other object.
	private static void scramble(ConfigNode node) {
		for (Parameter p : node) {
			String type = p.getType();
			List options = p.getOptions();
			// Parameters without a definition or with an event are skipped, so only plain
			// parameters change.
			if (p.getDefinition() == null || p.getDefinition().event != null)
				continue;
			if ("choice".equals(type) && !options.isEmpty())
				p.setValue(options.get(options.size() - 1), true, false);
			else if ("boolean".equals(type))
				p.setValue(!(Boolean) p.getValue(), true, false);
			else if ("text".equals(type) || "number".equals(type) || "password".equals(type))
				p.setValue("7", true, false);
			else if ("telegram".equals(type))
				p.setValue("41", true, false);
			else if ("scene".equals(type))
				for (int i = 0; i < ((ParameterScene) p).getSize(); i++)
					((ParameterScene) p).setIncludedInScene(i, i % 2 == 0);
		}
		// The children are copied into a list before the recursion walks them.
		for (Object child : Collections.list(node.children()))
			scramble((ConfigNode) child);
	}

	@Test
	public void savedProjectOpensToTheSameFile() throws Throwable {
		onEdt(() -> {
			set(model.getRoot(), "platform", "hc2");
			set(sec("sectionId.doorPhone"), "type", "2n-helios-ip-pro");
			fill(model.getRoot());
			ConfigNode zone = sec("sectionId.pages").getChildAt(0);
			List types = zone.getTemplate().getModel().createNode("componentId.undefined").getParameter("type").getOptions();
			ConfigNode page = model.addNode(zone);
			set(page, "layout", "2x4");
			ConfigNode page2 = model.addNode(zone);
			set(page2, "layout", "1x3");
			// The first eight types fill the 2x4 page and the rest go into the 1x3 page by i % 8,
			// which holds for up to eleven types.
			for (int i = 0; i < types.size(); i++)
				set((i < 8 ? page : page2).getChildAt(i % 8), "type", types.get(i));
			set(model.addNode(zone), "layout", "hvac");
			set(add("sectionId.scenes", "sectionId.sceneObjs"), "dpt", "DPT5");
			add("sectionId.doorPhone");
			// Scrambled only after every node exists, so each node's parameters move off their
			// defaults.
			scramble(model.getRoot());
			set(page.getChildAt(3), "dimmer", Boolean.TRUE);

			ConfigNode inputs = sec("sectionId.general", "sectionId.inputs");
			set(inputs, "input2", "temp");
			set(inputs, "input5", "pushbutton");
			ConfigNode thermostats = sec("sectionId.general", "sectionId.roomThermostats");
			set(thermostats, "roomThermostats", "2");
			set(thermostats.getChildAt(1), "sensorType", "ntc");
			set(thermostats.getChildAt(1), "ntcChannel", inputs.getChildAt(0));
			set(sec("sectionId.scenes"), "startupScene", sec("sectionId.scenes", "sectionId.sceneDefs").getChildAt(0));
			ConfigNode map = sec("sectionId.maps").getChildAt(0);
			set(map.getChildAt(0), "target", zone);
			set(map, "image", image(8));
			set(zone, "zoneBg", image(6));
			set(sec("sectionId.specialPages"), "homePageBg", image(4));
			ConfigNode gate = sec("sectionId.logic", "sectionId.logicGates").getChildAt(0);
			set(gate, "lock", Boolean.TRUE);
			set(sec("sectionId.email", "sectionId.emailNotifications").getChildAt(0), "subj", "Caf\u00e9 \u00fcber");
			AddressTree tree = c.getAddressTree();
			c.linkItems(tree.findNode(0x0903), page.getChildAt(3).getDatapoint("lamp.obj.dim"));
			// The lock datapoint gets both an internal flag and a group address, which are written
			// as one list.
			c.linkItems(tree.findInternal("Flag", 7), gate.getDatapoint("logicFunction.obj.lock"));
			c.linkItems(tree.findNode(0x0904), gate.getDatapoint("logicFunction.obj.lock"));

			File file = File.createTempFile("project", ".cfg");
			file.deleteOnExit();
			Map<String, String> saved = save(file);
			String xml = saved.get("etc/knxview/config/config.xml");
			// Internal flag 7 is written as "i7", and 0x0904 as its decimal value 2308.
			assertTrue(xml, xml.contains("<addresses>i7,2308</addresses>") && xml.contains("<push-button>")
					&& xml.contains("<hvac>") && xml.contains("<camera>") && !xml.contains("<extCamera>"));
			assertEquals(6, saved.size());

			assertTrue(c.openProject(file));
			Map<String, String> opened = save(file);
			// config.xml is compared on its own first, then every entry must also reproduce
			// unchanged.
			assertEquals(xml, opened.get("etc/knxview/config/config.xml"));
			assertEquals(saved, opened);
			assertEquals("Caf\u00e9 \u00fcber", sec("sectionId.email", "sectionId.emailNotifications").getChildAt(0).getValue("subj"));
		});
	}

	// Opens a file that is refused, answers the message and returns it.
	private static String refused(File file) throws Exception {
		return answer("OK", () -> assertFalse(c.openProject(file)));
	}

	// A project file holding the config.xml given, written as ConfigWriter writes one.
	private static File project(String xml) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		// An address list entry precedes config.xml, as in a saved project.
		z.putNextEntry(new ZipEntry("etc/knxview/config/addresses.utf8"));
		z.write("Group addresses\n".getBytes("UTF-8"));
		z.putNextEntry(new ZipEntry("etc/knxview/config/config.xml"));
		z.write(xml.getBytes("UTF-8"));
		z.close();
		File file = File.createTempFile("project", ".cfg");
		file.deleteOnExit();
		// Wrapped with the same key bytes and followed by a CRC, so only the config.xml content
		// decides whether the file is refused.
		OutputStream out = BinUtils.wrapStream(new FileOutputStream(file), "knxview config".getBytes("ISO-8859-1"));
		CrcOutputStream crc = new CrcOutputStream(out);
		crc.write(zip.toByteArray(), 0, zip.size());
		crc.writeCrc();
		out.close();
		return file;
	}

	@Test
	public void refusedFilesTellWhyAndTheProgramGoesOn() throws Throwable {
		onEdt(() -> {
			// A version above the supported ones gives laterVersion; a missing or non-numeric
			// version gives badVersion.
			assertEquals(Messages.get("project.open.laterVersion"), refused(project("<config><version>1.21</version></config>")));
			assertEquals(Messages.get("project.open.badVersion"), refused(project("<config><general/></config>")));
			assertEquals(Messages.get("project.open.badVersion"), refused(project("<config><version>1.x</version></config>")));

			File file = File.createTempFile("project", ".cfg");
			file.deleteOnExit();
			save(file);
			byte[] bytes = Files.readAllBytes(file.toPath());
			// Flipping one bit in the middle of the file corrupts it, so opening reports invalid.
			bytes[bytes.length / 2] ^= 0x20;
			Files.write(file.toPath(), bytes);
			assertEquals(Messages.get("project.open.invalid"), refused(file));

			// After the refusals the model still works: a timer can be added and saved.
			add("sectionId.timers");
			assertTrue(save(file).get("etc/knxview/config/config.xml").contains("<channel>"));
		});
	}

	@Test
	public void esfImportBuildsLabelledAddressesAndReplaceClearsFirst() throws Throwable {
		onEdt(() -> {
			AddressTree tree = c.getAddressTree();
			// Each ESF line is dotted path and address, then name, type and priority, separated by
			// tabs.
			String type = "\tEIS 1 'Switching' (1 Bit)\tLow\n";
			c.importAddresses(esf("Main.Middle.1/2/3\tLamp" + type + "Main.Middle.1/2/4\tBlind" + type), true);
			AddressNode lamp = tree.findNode(1 << 11 | 2 << 8 | 3);
			assertEquals("Lamp", lamp.getName());
			// The middle-group name from the path labels the parent node.
			assertEquals("Middle", ((AddressNode) lamp.getParent()).getName());
			assertEquals(2, tree.getLeafNodes().size());

			// A two-part address switches the tree to two levels, and importing with replace
			// leaves only Heater.
			c.importAddresses(esf("House.4/7\tHeater" + type), true);
			assertEquals(2, tree.getLevels());
			assertEquals(1, tree.getLeafNodes().size());
			// Two-level packing is main << 11 | sub.
			AddressNode heater = tree.findNode(4 << 11 | 7);
			assertEquals("Heater", heater.getName());
			assertEquals("House", ((AddressNode) heater.getParent()).getName());
			// Restored to three levels for the addresses used by later tests.
			tree.setLevels(3);
		});
	}

	private static String section(ConfigNode node) throws Exception {
		StringWriter out = new StringWriter();
		new ProjectXmlWriter(out, new ImageStore()).writeSection(node);
		return out.toString();
	}

	private static void paste(String xml, ConfigNode node) throws Exception {
		// Reading into an existing node pastes the XML onto it.
		new ProjectXmlReader(c).read(new ByteArrayInputStream(xml.getBytes("UTF-8")), node);
	}

	@Test
	public void pastedSectionWritesAsTheCopiedOne() throws Throwable {
		onEdt(() -> {
			ConfigNode gate = add("sectionId.logic", "sectionId.logicGates");
			set(gate, "inputs", "3");
			set(gate, "selectiveTrigger", Boolean.TRUE);
			set(gate, "trigger2", "0");
			// The third input exists only because inputs is 3.
			c.linkItems(c.getAddressTree().findNode(0x0801), (DatapointNode) gate.getDatapointList("logicFunction.obj.input").get(2));
			ConfigNode other = add("sectionId.logic", "sectionId.logicGates");
			paste(section(gate), other);
			// The pasted gate must write the same XML, including the link and the trigger
			// settings.
			assertEquals(section(gate), section(other));

			ConfigNode page = model.addNode(add("sectionId.pages"));
			set(page, "layout", "1x2");
			set(page.getChildAt(0), "type", "componentId.sceneButton");
			set(page.getChildAt(0), "attrib.parameter.id.escena.asociada", add("sectionId.scenes", "sectionId.sceneDefs"));
			set(page.getChildAt(1), "type", "componentId.pushButton");
			set(page.getChildAt(1), "mode", "flank");
			set(page.getChildAt(1), "name", "Bell");
			// The target page starts with a different layout and a lamp, so the paste must replace
			// both.
			ConfigNode target = model.addNode(sec("sectionId.pages").getChildAt(0));
			set(target, "layout", "1x3");
			set(target.getChildAt(1), "type", "componentId.lamp");
			paste(section(page), target);
			assertEquals(section(page), section(target));
		});
	}
}
