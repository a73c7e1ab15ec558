/*
 * Checks each value mapping table of ProjectXmlBase against the parameters in model.xml. USES
 * pairs every table with the "<nodeTypeId>.<paramId>" keys mapped through it. The test parses
 * model.xml once and looks up each key with findParam. It expands that parameter's values with
 * optionValues and maps each value to text and back. Last, it compares the set of values the row's
 * parameters produced with the set the table holds.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The mapping tables and model.xml's option values are one list: every value a parameter can take
 * maps to a text that maps back to it, and a table holds no value that no parameter takes.
 */
public class ProjectXmlBaseTest {

	// Each table with the "<nodeTypeId>.<paramId>" parameters the writer maps through it
	private static final Object[][] USES = {
		{ ProjectXmlBase.booleanValues, "sectionId.general.webServerEnabled", "sectionId.alarm.sound",
			"componentId.sceneButton.memorize", "sectionId.email.smtpAuth", "sectionId.gsm.enabled" },
		{ ProjectXmlBase.booleanFlags, "sectionId.project.keepSettings", "sectionId.sceneObj.ignoreMemorize" },
		{ ProjectXmlBase.dateRates, "sectionId.general.dateRate" },
		{ ProjectXmlBase.timeRates, "sectionId.general.timeRate" },
		{ ProjectXmlBase.synchronizeValues, "sectionId.general.externalDateTime" },
		{ ProjectXmlBase.machineModes, "sectionId.roomThermostat.mMode", "componentId.hvac.mMode" },
		{ ProjectXmlBase.channelModes, "sectionId.timerChannel.mode" },
		{ ProjectXmlBase.polarities, "sectionId.alarm.polarity" },
		{ ProjectXmlBase.sendOnAckValues, "sectionId.alarm.sendOnAck" },
		{ ProjectXmlBase.externalAckValues, "sectionId.alarm.externalAck" },
		{ ProjectXmlBase.reappearanceValues, "sectionId.alarm.reappearance" },
		{ ProjectXmlBase.formats, "sectionId.sceneObj.format", "sectionId.comparator.format",
			"sectionId.converter.format", "sectionId.arithmeticFunc.format", "componentId.indicator.format",
			"sectionId.timerChannel.format" },
		{ ProjectXmlBase.gateOps, "sectionId.logicGate.op" },
		{ ProjectXmlBase.filters, "sectionId.logicGate.filter" },
		{ ProjectXmlBase.muxOps, "sectionId.multiplexer.op" },
		{ ProjectXmlBase.comparatorOps, "sectionId.comparator.op" },
		{ ProjectXmlBase.comparatorActions, "sectionId.comparator.actionTrue", "sectionId.comparator.actionFalse" },
		{ ProjectXmlBase.delayBases, "sectionId.delayer.base" },
		{ ProjectXmlBase.cancelOnNextValues, "sectionId.delayer.newEvent" },
		{ ProjectXmlBase.lockValues, "sectionId.logicGate.lockValue", "sectionId.delayer.lockValue" },
		{ ProjectXmlBase.triggers, "sectionId.gsmNotification.trigger", "sectionId.emailNotification.trigger" },
		{ ProjectXmlBase.accessLevels, "sectionId.specialPages.camerasAccessLevel", "sectionId.page.accessLevel" },
		{ ProjectXmlBase.optionTypes, "componentId.pushButton.optionType", "sectionId.timerChannel.optionType" },
		{ ProjectXmlBase.toggleModes, "componentId.pushButton.toggle" },
		{ ProjectXmlBase.thermostatModes, "componentId.hvac.tMode" },
		{ ProjectXmlBase.hvacTypes, "componentId.hvac.type" },
	};

	@Test
	public void everyOptionValueRoundTrips() throws Exception {
		// The resource is looked up from the classpath root. If model.xml is not on the test
		// classpath, in is null and DocumentBuilder.parse throws IllegalArgumentException.
		InputStream in = getClass().getResourceAsStream("/model.xml");
		Document model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		in.close();

		for (Object[] use : USES) {
			// Every USES row must start with its Strings[] table; the keys follow from index 1.
			Strings[] table = (Strings[]) use[0];
			// taken gathers values over all parameters of the row. A shared table, such as
			// booleanValues with five parameters, only has to be covered by their union, not by
			// each one alone.
			Set taken = new HashSet();
			for (int u = 1; u < use.length; u++) {
				Element param = findParam(model, (String) use[u]);
				for (Object value : optionValues(param)) {
					String text = ProjectXmlBase.mapValue(table, value);
					// A null text means the table has no entry for this value; the message names
					// the key and the value.
					assertNotNull(use[u] + " " + value, text);
					// For boolean parameters the values are Boolean objects, so unmapValue has to
					// give a Boolean back for equals to pass; string options have to come back as
					// equal Strings.
					assertEquals(use[u] + " " + value, value, ProjectXmlBase.unmapValue(table, text));
					taken.add(value);
				}
			}
			// Built as a set, so a value listed twice in a table counts once here.
			Set held = new HashSet();
			for (Strings pair : table) {
				held.add(pair.getValue());
			}
			// Equal sets mean two things: no option value is missing, and no table entry is left
			// that no parameter takes. The message names the row by its first key.
			assertEquals(use[1] + " table", held, taken);
		}
	}

	/**
	 * getElementsByTagName returns every descendant param, not only direct children. The first
	 * node/param pair in document order whose joined ids equal the key wins.
	 */
	private static Element findParam(Document model, String key) {
		NodeList nodes = model.getElementsByTagName("node");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			NodeList params = node.getElementsByTagName("param");
			for (int j = 0; j < params.getLength(); j++) {
				Element param = (Element) params.item(j);
				if (key.equals(node.getAttribute("id") + "." + param.getAttribute("id"))) {
					return param;
				}
			}
		}
		// A key that model.xml lacks fails the test instead of being skipped.
		throw new AssertionError("model.xml has no parameter " + key);
	}

	/**
	 * Boolean-typed parameters take both Boolean constants. Any other parameter splits its options
	 * attribute on commas without trimming, so a space after a comma stays part of the next value.
	 */
	private static List optionValues(Element param) {
		if ("boolean".equals(param.getAttribute("type"))) {
			return Arrays.asList(Boolean.TRUE, Boolean.FALSE);
		}
		return new ArrayList(Arrays.asList(param.getAttribute("options").split(",")));
	}
}
