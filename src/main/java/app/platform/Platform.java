/*
 * Describes the fixed set of target devices, each configured from "<id>.<setting>" keys in a
 * platforms.properties resource that is loaded once. The first constructor call loads the
 * properties and the shared icon sets, and later instances reuse them. byId and find search
 * VALUES, and size checks compare an exact width and height or a resolution list. Logical sizes
 * and the scale are derived from the pixel density.
 */
package app.platform;

import app.common.ChooserData;
import logging.Log;
import app.export.Strings;

import java.awt.Image;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class Platform {
	/**
	 * Static fields initialise in textual order, so HC1's constructor is the one that loads the
	 * properties and icon sets.
	 */
	public static final Platform HC1 = new Platform("HC1-KNX", "hc1", 320, 240);
	public static final Platform HC1I = new Platform("HC1i-KNX", "hc1i", 640, 480);
	private static Platform HC2 = new Platform("HC2-KNX", "hc2", 800, 480);
	private static Platform HC2L = new Platform("HC2L-KNX", "hc2-l", 800, 600);
	/**
	 * With width and height of -1, this platform's sizes match through the resolution list, for
	 * example 800x600.
	 */
	public static final Platform SER1 = new Platform("SER1-KNX", "ser1", "640x480, 800x480, 800x600");

	/**
	 * The array order is the search order for byId and find.
	 */
	private static Platform[] VALUES = {
		HC1, HC1I, HC2, HC2L, SER1,
	};

	private String name, id;
	private int maxSizeKb, sharedVarsMax, zonesMax, mapsMax, camerasMax,
		doorStationsMax, roomThermostatsMax, inputsMax, width, height, pixelDensity;
	private String resolutions;
	private boolean doorPhoneSupported, doorBellSupported, smtpEncryptionSupported, headless;
	/**
	 * properties and iconSets have no initialisers, so the values set while HC1 was being
	 * constructed are not overwritten afterwards.
	 */
	private static Properties properties;
	private static Map iconSets;
	
	private Platform(String name, String id, String resolutions) {
		this(name, id, -1, -1);
		this.resolutions = resolutions;
	}

	private Platform(String name, String id, int width, int height) {
		if (properties == null) {
			InputStream is = Platform.class.getResourceAsStream("platforms.properties");
			if (is != null) {
				try {
					properties = new Properties();
					properties.load(is);
					// The icon sets always use the "hc1" folder and the hc1 section icon size,
					// whichever platform triggers the load.
					iconSets = IconLoader.loadIconSets("hc1",
							Integer.parseInt(properties.getProperty("hc1.ui.sectionIcon.width")),
							Integer.parseInt(properties.getProperty("hc1.ui.sectionIcon.height")));
				} catch (Exception ex) {
			    	Log.error("Cannot load platform definitions");
				} finally {
					try { is.close(); } catch(Exception ex1) {}
				}
			}
		}
		this.name = name;
		this.id = id;
		this.width = width;
		this.height = height;
		// Every integer key must exist for each id, for example "hc2-l.project.maxSizeKb", because
		// parseInt throws on a missing value.
		maxSizeKb = Integer.parseInt(properties.getProperty(id + ".project.maxSizeKb"));
		// A missing boolean key parses as false.
		doorPhoneSupported = Boolean.parseBoolean(properties.getProperty(id + ".doorPhone.supported"));
		doorBellSupported = Boolean.parseBoolean(properties.getProperty(id + ".doorBell.supported"));
		smtpEncryptionSupported = Boolean.parseBoolean(properties.getProperty(id + ".smtpEncryption.supported"));
		sharedVarsMax = Integer.parseInt(properties.getProperty(id + ".sharedVars.max"));
		zonesMax = Integer.parseInt(properties.getProperty(id + ".zones.max"));
		mapsMax = Integer.parseInt(properties.getProperty(id + ".maps.max"));
		camerasMax = Integer.parseInt(properties.getProperty(id + ".cameras.max"));
		doorStationsMax = Integer.parseInt(properties.getProperty(id + ".doorStations.max"));
		pixelDensity = Integer.parseInt(properties.getProperty(id + ".display.pixelDensity"));
		roomThermostatsMax = Integer.parseInt(properties.getProperty(id + ".roomThermostats.max"));
		inputsMax = Integer.parseInt(properties.getProperty(id + ".inputs.max"));
		headless = Boolean.parseBoolean(properties.getProperty(id + ".headless"));
	}
	
	public final String getId() {
		return id;
	}

	/**
	 * Compares ids exactly and case-sensitively, and returns null when no id matches.
	 */
	public static Platform byId(String id) {
		for (int i = 0; i < VALUES.length; i++) {
			Platform p = VALUES[i];
			if (p.id.equals(id)) return p;
		}
		return null;
	}

	/**
	 * With an empty displayName, an id is built from the parts: "hc2" and "l" give "hc2-l".
	 * Otherwise displayName must equal a platform's display name such as "HC2-KNX". Returns null
	 * when nothing matches.
	 */
	public static Platform find(String displayName, String codeName, String part) {
		if (Strings.isEmpty(displayName)) {
			return byId(codeName + (Strings.isEmpty(part) ? "" : "-" + part));
		} else {
			for (int i = 0; i < VALUES.length; i++) {
				Platform p = VALUES[i];
				if (p.name.equals(displayName)) return p;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		return id;
	}

	public final int getMaxSizeKb() {
		return this.maxSizeKb;
	}
	
	public final boolean supportsDoorPhone() {
		return doorPhoneSupported;
	}
	
	public final boolean supportsDoorBell() {
		return doorBellSupported;
	}
	
	public final boolean hasSharedVars() {
		return (sharedVarsMax > 0);
	}
	
	public final boolean hasCameras() {
		return (camerasMax > 0);
	}

	public final boolean supportsSmtpEncryption() {
		return smtpEncryptionSupported;
	}
	
	public final int getZonesMax() {
		return zonesMax;
	}

	public final int getMapsMax() {
		return mapsMax;
	}

	public final int getSharedVarsMax() {
		return sharedVarsMax;
	}

	public final int getCamerasMax() {
		return camerasMax;
	}

	public final int getDoorStationsMax() {
		return doorStationsMax;
	}

	public final int getRoomThermostatsMax() {
		return roomThermostatsMax;
	}

	public final int getInputsMax() {
		return inputsMax;
	}

	/**
	 * The check runs one way only: SER1.matches(HC2) is true because "800x480" is in SER1's list,
	 * but HC2.matches(SER1) compares -1x-1 and is false.
	 */
	public final boolean matches(Platform p) {
		return matchesSize(p.width, p.height);
	}

	public final boolean matchesSize(int w, int h) {
		return ((w == width && h == height) ||
			(resolutions != null && resolutions.indexOf(w + "x" + h) != -1));
	}
	
	/**
	 * The instances are shared constants, so the new size is seen by every holder of this
	 * platform.
	 */
	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}
	
	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * Uses integer division, so 800 at density 2 gives 400.
	 */
	public final int getLogicalWidth() {
		return width / pixelDensity;
	}
	
	public final int getLogicalHeight() {
		return height / pixelDensity;
	}
	
	/**
	 * A density of 2 gives 0.5.
	 */
	public final float getScale() {
		return 1.0F / pixelDensity;
	}
	
	public final boolean isHeadless() {
		return headless;
	}

	/**
	 * Uses the current size, so "bg.png" on HC1 looks up "bg_320x240.png".
	 */
	public final Image loadImage(String name) {
		return IconLoader.loadScaledImage(name, width, height);
	}
	
	/**
	 * Valid names are "sections" and "components". Any other name gives null.
	 */
	public static ChooserData getIconSet(String name) {
		return (ChooserData)iconSets.get(name);
	}
}
