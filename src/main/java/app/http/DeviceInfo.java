package app.http;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import app.platform.Platform;

/**
 * What the panel tells of itself in "key=value" lines: its platform, as Platform.find reads it
 * (name: a display name such as "HC2-KNX", or else codeName and part: "hc2" and "l" for "hc2-l"),
 * and version: the newest config version it takes, as KnxVersion reads it ("1.20").
 */
public class DeviceInfo {

	private String name;
	private String codeName;
	private String part;
	private String version;

	DeviceInfo(String text) throws IOException {
		Properties properties = new Properties();
		properties.load(new StringReader(text));
		name = properties.getProperty("name");
		codeName = properties.getProperty("codeName");
		part = properties.getProperty("part");
		version = properties.getProperty("version");
	}

	/**
	 * Returns null when the panel's platform is none the program knows.
	 */
	public final Platform getPlatform() {
		return Platform.find(name, codeName, part);
	}

	/**
	 * The name to show: the display name, or else the platform id.
	 */
	public final String getPlatformName() {
		if (name != null && name.length() > 0)
			return name;
		return codeName + (part == null || part.length() == 0 ? "" : "-" + part);
	}

	public final String getVersion() {
		return version;
	}
}
