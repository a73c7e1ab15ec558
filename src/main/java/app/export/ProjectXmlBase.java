package app.export;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Shared by ProjectXmlWriter and ProjectXmlReader: the tables that map a parameter's model value to
 * the text config.xml holds for it, and the formats of time and date telegram values. The model
 * values are the option values of model.xml, so every value goes out and comes back unchanged.
 */
public abstract class ProjectXmlBase {

	// Time (DPT10) and date (DPT11) telegram values.
	protected static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	protected static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	protected static final Strings[] booleanValues = {
		new Strings(Boolean.TRUE, "true"),
		new Strings(Boolean.FALSE, "false"),
	};

	// A set flag is written as its negation: keepSettings true gives resetSettings "false".
	protected static final Strings[] booleanFlags = {
		new Strings(Boolean.TRUE, "false"),
		new Strings(Boolean.FALSE, "true"),
	};

	// Date and time sending periods, in minutes.
	protected static final Strings[] dateRates = {
		new Strings("never", "0"),
		new Strings("hourly", "60"),
		new Strings("daily", "1440"),
	};

	protected static final Strings[] timeRates = {
		new Strings("never", "0"),
		new Strings("minute", "1"),
		new Strings("hourly", "60"),
		new Strings("daily", "1440"),
	};

	protected static final Strings[] synchronizeValues = booleanValues;

	protected static final Strings[] machineModes = {
		new Strings("none", "none"),
		new Strings("1bit", "1bit"),
		new Strings("1bit_hc", "1bit_hc"),
		new Strings("1byte", "1byte"),
	};

	protected static final Strings[] channelModes = {
		new Strings("commObj", "obj"),
		new Strings("scene", "scene"),
	};

	protected static final Strings[] polarities = {
		new Strings("normal", "1"),
		new Strings("inverted", "0"),
	};

	protected static final Strings[] sendOnAckValues = {
		new Strings("none", "none"),
		new Strings("off", "0"),
		new Strings("on", "1"),
	};

	protected static final Strings[] externalAckValues = sendOnAckValues;

	// Reappearance times, in seconds.
	protected static final Strings[] reappearanceValues = {
		new Strings("never", "0"),
		new Strings("1min", "60"),
		new Strings("5min", "300"),
		new Strings("15min", "900"),
		new Strings("60min", "3600"),
	};

	// DPT5 formats: the range that 0..255 shows as.
	protected static final Strings[] formats = {
		new Strings("100", "percent"),
		new Strings("255", "raw"),
		new Strings("360", "angle"),
	};

	protected static final Strings[] gateOps = {
		new Strings("and", "and"),
		new Strings("or", "or"),
		new Strings("xor", "xor"),
		new Strings("nand", "nand"),
		new Strings("nor", "nor"),
		new Strings("xnor", "xnor"),
	};

	protected static final Strings[] filters = {
		new Strings("none", "none"),
		new Strings("onlyTrue", "1"),
		new Strings("onlyFalse", "0"),
	};

	// The writer names the element after the text: "mux..." gives mux, any other demux.
	protected static final Strings[] muxOps = {
		new Strings("mux2", "mux2"),
		new Strings("mux4", "mux4"),
		new Strings("demux2", "demux2"),
		new Strings("demux4", "demux4"),
	};

	protected static final Strings[] comparatorOps = {
		new Strings("eq", "eq"),
		new Strings("ne", "ne"),
		new Strings("lt", "lt"),
		new Strings("le", "le"),
		new Strings("gt", "gt"),
		new Strings("ge", "ge"),
	};

	protected static final Strings[] comparatorActions = {
		new Strings("on", "1"),
		new Strings("off", "0"),
		new Strings("none", "none"),
	};

	protected static final Strings[] delayBases = {
		new Strings("seconds", "s"),
		new Strings("minutes", "m"),
		new Strings("hours", "h"),
	};

	protected static final Strings[] cancelOnNextValues = {
		new Strings("restart", "true"),
		new Strings("ignore", "false"),
	};

	protected static final Strings[] lockValues = {
		new Strings("on", "1"),
		new Strings("off", "0"),
	};

	protected static final Strings[] triggers = {
		new Strings("change", "change"),
		new Strings("on", "1"),
		new Strings("off", "0"),
	};

	// Level "0" is no access level, written as "" and so left out.
	protected static final Strings[] accessLevels = {
		new Strings("0", ""),
		new Strings("1", "1"),
		new Strings("2", "2"),
		new Strings("3", "3"),
		new Strings("4", "4"),
	};

	protected static final Strings[] optionTypes = {
		new Strings("text", "text"),
		new Strings("icon", "icon"),
	};

	protected static final Strings[] toggleModes = {
		new Strings("local", "toggle"),
		new Strings("status", "toggle-status"),
	};

	protected static final Strings[] thermostatModes = {
		new Strings("none", "none"),
		new Strings("1bit", "1bit"),
		new Strings("1byte", "1byte"),
	};

	protected static final Strings[] hvacTypes = {
		new Strings("standard", "standard"),
		new Strings("hc", "hc"),
		new Strings("fancoil", "fancoil"),
		new Strings("mitsubishi", "mitsubishi"),
		new Strings("irsc", "irsc"),
		new Strings("intesis", "intesis"),
	};

	/**
	 * Returns the text for a model value, or null for null or a value the table does not hold.
	 */
	protected static String mapValue(Strings[] table, Object value) {
		if (value != null) {
			for (int i = 0; i < table.length; i++) {
				if (value.equals(table[i].getValue())) {
					return table[i].getText();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the model value for a text (the first pair that has it), or null for null or a text
	 * the table does not hold.
	 */
	protected static Object unmapValue(Strings[] table, String text) {
		if (text != null) {
			for (int i = 0; i < table.length; i++) {
				if (text.equals(table[i].getText())) {
					return table[i].getValue();
				}
			}
		}
		return null;
	}
}
