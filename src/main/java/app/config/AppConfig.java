/*
 * Holds application settings in one static Properties table: the first static block puts in
 * defaults, and the second makes those the fallback layer and loads the config file from the
 * working directory over them if it exists. Getters read through both layers. setProperty changes
 * or removes one key and then rewrites the whole file. Load and save failures show an error dialog
 * instead of throwing, so the class still initialises with defaults alone.
 */
package app.config;

import app.export.Strings;
import app.i18n.Messages;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import app.resources.ResourceLoader;
import app.gui.Dialogs;

public final class AppConfig {
	/**
	 * Read once at class load; null when the system property is not given.
	 */
	public final static String geometry = System.getProperty("geometry");
	private final static File configFile = new File("vendor-config.cfg");

	private static Properties properties = new Properties();

	// default Properties (values)
	static {
		properties.put("address.levels", "3");
		properties.put("ui.language", ResourceLoader.defaultLanguage.getCode());
		properties.put("ui.help.show", "true"); // start with help showing
	}

	static {
		// Wrapping turns the earlier entries into defaults: getProperty falls back to them, but
		// store writes only this outer table, so defaults are never written to the file.
		properties = new Properties(properties);
		if (configFile.exists()) {
			InputStream input = null;
			try {
				input = new FileInputStream(configFile);
				properties.load(input);
			} catch (IOException e) {
				Dialogs.showError(ProjectController.getInstance().getMainWindow(), Messages.get("config.file.error"));
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}
			}
		}
	}

	public static boolean isSet(String key) {
		String value = properties.getProperty(key);
		// Both a missing key and an empty value count as not set.
		if (Strings.isEmpty(value)) {
			return false;
		} else {
			return true;
		}
	}

	public static String[] getFeatureKeys() {
		List features = new ArrayList();
		// propertyNames includes default keys as well, so a features. key from either layer is
		// returned.
		Enumeration k = properties.propertyNames();
		while (k.hasMoreElements()) {
			String key = (String) k.nextElement();
			if (key.startsWith("features.")) {
				features.add(key);
			}
		}
		return (String[]) features.toArray(new String[0]);
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static boolean getBoolean(String key) {
		// Only "true", in any case, gives true; a missing key gives false.
		return Boolean.parseBoolean(properties.getProperty(key));
	}

	public static void setProperty(String key, String value) {
		if (value != null) {
			properties.put(key, value);
		} else {
			// Removing drops only the override, so a default for the same key shows again
			// afterwards.
			properties.remove(key);
		}

		FileOutputStream output = null;
		try {
			output = new FileOutputStream(configFile);
			properties.store(output, "vendor-config");
		} catch (IOException e) {
			Dialogs.showError(ProjectController.getInstance().getMainWindow(), Messages.get("config.file.error"));
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public static void setBoolean(String key, boolean value) {
		setProperty(key, Boolean.toString(value));
	}

	public static boolean configFileExists() {
		return configFile.exists();
	}
}
