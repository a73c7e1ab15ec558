/*
 * Exercises the project model on the event thread, mostly through the inherited set and answer
 * helpers. It builds a project on each platform and writes it as XML, and it follows the reactions
 * a parameter change sets off: nodes added or removed, variables published, views updated and
 * confirmations asked. It also checks the target and scene lists, object counts and limits, links
 * between addresses and datapoints, and the KNX version a project needs. Results are read back
 * from the model, the view manager and the address tree.
 */
package app.config;

import static org.junit.Assert.*;

import app.export.ProjectXmlWriter;
import app.platform.Platform;
import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DatapointNode;
import app.project.KnxVersion;
import com.jalrerio.knxview.config.model.params.ParameterTelegram;
import com.jalrerio.knxview.config.util.ImageStore;

import java.io.StringWriter;
import java.util.List;

import org.junit.Test;

/**
 * The project model behind the licence check: a new project, the model's events, the published
 * lists and counts, links and the required version.
 */
public class ProjectModelTest extends WindowFixture {

	private static String write() throws Exception {
		StringWriter out = new StringWriter();
		// The required version is computed at call time, so the XML reflects the features in use
		// at that moment.
		new ProjectXmlWriter(out, new ImageStore()).writeProject(model.getRoot(), model.getRequiredVersion());
		return out.toString();
	}

	@Test
	public void everyListAndControlIsWrittenOnEveryPlatform() throws Exception {
		onEdt(() -> {
			// One pass per platform id; calling newProject inside the loop keeps each pass free of
			// the previous pass's nodes.
			for (String platform : new String[] { "hc1", "hc1i", "hc2", "hc2-l", "ser1" }) {
				newProject();
				assertTrue(write().contains("<config>"));
				model.getRoot().getParameter("platform").setValue(platform);
				assertSame(Platform.byId(platform), model.getPlatform());
				// The display parameter is visible only on ser1.
				assertEquals("ser1".equals(platform), model.getRoot().getParameter("display").isVisible());
				fill(model.getRoot());
				ConfigNode zone = model.addNode(sec("sectionId.pages"));
				// ser1 pages use the headless layout parameter, every other platform the regular
				// one.
				String layout = "ser1".equals(platform) ? "layoutHeadless" : "layout";
				// The type options come from a scratch control built from the page template's
				// model, so the loop covers every control type offered.
				List types = sec("sectionId.pages").getTemplate().getModel().createNode("componentId.undefined")
						.getParameter("type").getOptions();
				ConfigNode page = null;
				for (int i = 0; i < types.size(); i++) {
					// A 2x4 page has eight slots, so a new page starts at every eighth type: 20
					// types would start pages at i = 0, 8 and 16, the last only partly filled.
					if (i % 8 == 0) {
						page = model.addNode(zone);
						page.getParameter(layout).setValue("2x4");
					}
					page.getChildAt(i % 8).getParameter("type").setValue(types.get(i));
					assertEquals(types.get(i), page.getChildAt(i % 8).getTypeId());
				}
				// One hvac page puts the climate layout into each platform's output as well.
				model.addNode(zone).getParameter(layout).setValue("hvac");
				String xml = write();
				assertTrue(platform, xml.contains("<platform>" + platform + "</platform>") && xml.contains("<gate>"));
			}
		});
	}

	/**
	 * Builds a new zone holding one 1x1 page and turns the page's only slot into the given type.
	 */
	private static ConfigNode control(String type) {
		ConfigNode page = model.addNode(model.addNode(sec("sectionId.pages")));
		set(page, "layout", "1x1");
		set(page.getChildAt(0), "type", type);
		return page.getChildAt(0);
	}

	@Test
	public void eachEventReachesItsListener() throws Exception {
		onEdt(() -> {
			ConfigNode scene = model.addNode(sec("sectionId.scenes", "sectionId.sceneDefs"));
			set(scene, "name", "Night");
			// A scene's name becomes its toString, so trees and lists show it by name.
			assertEquals("Night", scene.toString());
			set(sec("sectionId.scenes"), "editable", Boolean.TRUE);
			// The flag is published as the scenes.editable variable.
			assertEquals(Boolean.TRUE, model.getVariable("scenes.editable"));
			ConfigNode converter = model.addNode(sec("sectionId.logic", "sectionId.converters"));
			set(converter, "format", "360");
			// Choosing format 360 switches the telegram's editor type to 10.
			assertEquals(10, ((ParameterTelegram) converter.getParameter("value0")).getEditorType());
			ConfigNode obj = model.addNode(sec("sectionId.scenes", "sectionId.sceneObjs"));
			set(obj, "dpt", "DPT5");
			// The DPT choice sets editorType, 8 for DPT5.
			assertEquals(8, obj.getValue("editorType"));

			ConfigNode map = model.addNode(sec("sectionId.maps"));
			set(map, "image", image(4));
			// Setting the image updates the map's view as well as the node.
			assertNotNull(c.getViewManager().getView(map).getImage());

			ConfigNode page = control("componentId.lamp").getParent();
			set(page, "layout", "1x3");
			// Growing from 1x1 to 1x3 keeps the lamp in the first slot and adds two more slots.
			assertEquals("componentId.lamp", page.getChildAt(0).getTypeId());
			assertEquals(3, page.getChildCount());
			set(page, "layout", "hvac");
			assertEquals("componentId.hvac", page.getChildAt(0).getTypeId());
			set(page, "layout", "1x2");
			// Shrinking to 1x2 leaves two slots, both counted as undefined controls.
			assertEquals(2, page.getChildCount());
			assertEquals(2, model.getObjectCounts().countOf("componentId.undefined"));

			ConfigNode thermostats = sec("sectionId.general", "sectionId.roomThermostats");
			set(thermostats, "rtEnabled", Boolean.TRUE);
			// Enabling room thermostats adds one, and disabling them removes it again.
			assertEquals(1, thermostats.getChildCount());
			set(thermostats, "rtEnabled", Boolean.FALSE);
			assertEquals(0, thermostats.getChildCount());

			// Moving to hc2 asks first; "Yes" lets the change through, and hc2 has the inputs
			// section used next.
			answer("Yes", () -> set(model.getRoot(), "platform", "hc2"));
			ConfigNode inputs = sec("sectionId.general", "sectionId.inputs");
			set(inputs, "input2", "temp");
			// Setting input 2 to temp creates a child whose channel is "2".
			assertEquals("2", inputs.getChildAt(0).getValue("channel"));
			assertTrue(((List) model.getVariable("availableNtcs")).contains(inputs.getChildAt(0)));
			set(inputs, "input2", "none");
			assertEquals(0, inputs.getChildCount());
			// One entry remains after the input is removed, so availableNtcs does not consist only
			// of inputs.
			assertEquals(1, ((List) model.getVariable("availableNtcs")).size());
			set(thermostats, "roomThermostats", "3");
			assertEquals(3, thermostats.getChildCount());

			ConfigNode doorPhone = sec("sectionId.doorPhone");
			set(doorPhone, "type", "tcs");
			model.addNode(doorPhone);
			// Changing the door phone type while a station exists asks first; "No" keeps both the
			// type and the station.
			answer("No", () -> set(doorPhone, "type", "baudisch"));
			assertEquals("tcs", doorPhone.getValue("type"));
			assertEquals(1, doorPhone.getChildCount());
			answer("Yes", () -> set(doorPhone, "type", "baudisch"));
			assertEquals(0, doorPhone.getChildCount());

			// hc1 drops the cameras: asked, declined, nothing changes.
			model.addNode(sec("sectionId.cameras"));
			answer("No", () -> set(model.getRoot(), "platform", "hc1"));
			assertSame(Platform.byId("hc2"), model.getPlatform());
			assertEquals("hc2", model.getRoot().getValue("platform"));
			answer("Yes", () -> set(model.getRoot(), "platform", "hc1"));
			assertEquals(0, sec("sectionId.cameras").getChildCount());
			// Accepting hc1 removes the cameras and the whole inputs section.
			assertNull(sec("sectionId.general", "sectionId.inputs"));
		});
	}

	@Test
	public void targetListsLeaveOutMapsOrTheAreasOwnMap() throws Exception {
		onEdt(() -> {
			ConfigNode map1 = model.addNode(sec("sectionId.maps"));
			ConfigNode map2 = model.addNode(sec("sectionId.maps"));
			ConfigNode zone = model.addNode(sec("sectionId.pages"));
			List targets = model.addNode(map1).getParameter("target").getOptions();
			// An area under map1 can target the other map and the zone, but not its own map.
			assertTrue(targets.contains(map2) && targets.contains(zone) && !targets.contains(map1));
			set(sec("sectionId.maps"), "shortcuts", "1");
			// shortcutTarget1 exists once shortcuts is 1, and its options are zones only.
			targets = sec("sectionId.maps").getParameter("shortcutTarget1").getOptions();
			assertTrue(targets.contains(zone) && !targets.contains(map1) && !targets.contains(map2));
		});
	}

	@Test
	public void addRemoveAndReorderKeepListsAndCounts() throws Exception {
		onEdt(() -> {
			ConfigNode defs = sec("sectionId.scenes", "sectionId.sceneDefs");
			ConfigNode a = model.addNode(defs), b = model.addNode(defs);
			List scenes = (List) model.getVariable("scenes");
			// Three entries: the two new scenes plus the one the list starts with.
			assertEquals(3, scenes.size());
			set(sec("sectionId.scenes"), "startupScene", a);
			model.reorderNode(b, 0);
			assertEquals(java.util.Arrays.asList(scenes.get(0), b, a), scenes);
			// A scene's number follows its position: a becomes 2 once b has moved ahead of it.
			assertEquals(2, a.getNumber());
			model.removeNode(a);
			assertEquals(2, scenes.size());
			// Removing the startup scene resets startupScene to the list's first entry.
			assertSame(scenes.get(0), sec("sectionId.scenes").getValue("startupScene"));
			assertEquals(1, model.getObjectCounts().countOf("sectionId.scene"));
			// Counts and limits are kept per type: one scene left of the 64 allowed.
			assertEquals(64, model.getObjectCounts().limitOf("sectionId.scene"));

			ConfigNode map = model.addNode(sec("sectionId.maps"));
			ConfigNode z1 = model.addNode(sec("sectionId.pages")), z2 = model.addNode(sec("sectionId.pages"));
			java.util.Set targets = (java.util.Set) model.getVariable("areaTargets");
			assertEquals(4, targets.size());
			model.reorderNode(z2, 0);
			// findZone counts by position, so after the move z2 is zone 1.
			assertSame(z2, model.findZone("sectionId.zone", 1));
			model.removeNode(z2);
			assertEquals(3, targets.size());
			// Removing z2 makes z1 zone 1 again.
			assertSame(z1, model.findZone("sectionId.zone", 1));
			assertEquals(4, model.getObjectCounts().limitOf("sectionId.map"));
			assertEquals(1, model.getObjectCounts().countOf("sectionId.map"));
			assertTrue(targets.contains(map));
		});
	}

	@Test
	public void linksAreCheckedAndUndoneWithEitherEnd() throws Exception {
		onEdt(() -> {
			ConfigNode lamp = control("componentId.lamp");
			DatapointNode sw = lamp.getDatapoint("attrib.variable.value.conmutacion");
			AddressNode a = c.getAddressTree().findNode(0x0801);
			c.linkItems(a, sw);
			assertTrue(sw.hasChild(a) && a.getDatapoints().contains(sw));
			// Linking the same pair again is refused with a message and adds no second entry.
			answer("OK", () -> c.linkItems(a, sw));
			assertEquals(1, sw.getEntries().size());
			set(lamp, "dimmer", Boolean.TRUE);
			DatapointNode value = lamp.getDatapoint("lamp.obj.value");
			answer("OK", () -> c.linkItems(a, value));
			// With dimmer on, the value datapoint exists, but linking it to a is refused as well.
			assertFalse(value.hasChild(a));
			c.getAddressTree().removeNode(a);
			// Removing the address from the tree also drops it from the datapoint's entries.
			assertTrue(sw.getEntries().isEmpty());

			AddressNode b = c.getAddressTree().findNode(0x0802);
			c.linkItems(b, sw);
			// A hidden datapoint keeps its links.
			set(lamp, "dimmer", Boolean.FALSE);
			c.linkItems(b, lamp.getDatapoint("lamp.obj.switchStatus"));
			// With dimmer off, the value datapoint is no longer returned.
			assertNull(lamp.getDatapoint("lamp.obj.value"));
			model.removeNode(lamp.getParent());
			// Removing the page unlinks b from every datapoint, including the hidden switchStatus,
			// and clears sw's entries.
			assertTrue(b.getDatapoints().isEmpty() && sw.getEntries().isEmpty());
		});
	}

	@Test
	public void repeatedDatapointsFollowTheirCount() throws Exception {
		onEdt(() -> {
			ConfigNode gate = model.addNode(sec("sectionId.logic", "sectionId.logicGates"));
			// A new gate starts with two inputs.
			assertEquals(2, gate.getDatapointList("logicFunction.obj.input").size());
			set(gate, "inputs", "5");
			List inputs = gate.getDatapointList("logicFunction.obj.input");
			// Instance ids count from 1, so the fifth input's id is "5".
			assertEquals("5", ((ConfigNode) inputs.get(4)).getInstanceId());
			set(gate, "inputs", "1");
			assertEquals(1, gate.getDatapointList("logicFunction.obj.input").size());
			// With a single input, selectiveTrigger is hidden.
			assertFalse(gate.getParameter("selectiveTrigger").isVisible());
		});
	}

	@Test
	public void requiredVersionRisesWithFeatures() throws Exception {
		onEdt(() -> {
			assertEquals(KnxVersion.V1_5, model.getRequiredVersion());
			set(sec("sectionId.general", "sectionId.roomThermostats"), "rtEnabled", Boolean.TRUE);
			ConfigNode thermostat = (ConfigNode) sec("sectionId.general", "sectionId.roomThermostats").getChildAt(0);
			set(thermostat, "mMode", "1bit_hc");
			// Setting the mode back to none lowers the version again, so the version is recomputed
			// rather than only raised.
			assertEquals(KnxVersion.V1_14, model.getRequiredVersion());
			set(thermostat, "mMode", "none");
			assertEquals(KnxVersion.V1_5, model.getRequiredVersion());
			set(sec("sectionId.doorPhone"), "type", "tcs");
			ConfigNode station = model.addNode(sec("sectionId.doorPhone"));
			// A tcs station needs V1_12; removing the station drops the version back.
			assertEquals(KnxVersion.V1_12, model.getRequiredVersion());
			model.removeNode(station);
			set(sec("sectionId.general"), "doorBell", Boolean.TRUE);
			// doorBell, editable scenes and a web server port each raise the version: V1_7, then
			// V1_10, then V1_12 with all three on.
			assertEquals(KnxVersion.V1_7, model.getRequiredVersion());
			set(sec("sectionId.scenes"), "editable", Boolean.TRUE);
			assertEquals(KnxVersion.V1_10, model.getRequiredVersion());
			set(sec("sectionId.general"), "webServerPort", "8080");
			assertEquals(KnxVersion.V1_12, model.getRequiredVersion());
			ConfigNode gate = model.addNode(sec("sectionId.logic", "sectionId.logicGates"));
			// The gate is counted under its section id, sectionId.logic.
			assertEquals(1, model.getObjectCounts().countOf("sectionId.logic"));
			set(gate, "selectiveTrigger", Boolean.TRUE);
			// selectiveTrigger needs V1_20; going down to one input hides it, and the version
			// falls back to V1_12.
			assertEquals(KnxVersion.V1_20, model.getRequiredVersion());
			set(gate, "inputs", "1");
			assertEquals(KnxVersion.V1_12, model.getRequiredVersion());
			set(model.addNode(sec("sectionId.logic", "sectionId.converters")), "dpt", "DPT1");
			// A DPT1 converter needs V1_14, which is now the highest requirement.
			assertEquals(KnxVersion.V1_14, model.getRequiredVersion());
		});
	}
}
