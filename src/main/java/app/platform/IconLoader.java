/*
 * Loads icon images from classpath resources under a platform prefix and packs them into
 * ChooserData sets. loadIconSets builds two sets. The "sections" icons are each drawn centred on a
 * w-by-h tile filled with a fixed colour. The "components" icons are used as loaded. loadIcon
 * finds each icon by trying the known extensions in turn. loadScaledImage separately finds a
 * size-specific variant of a named image.
 */
package app.platform;

import app.common.ChooserData;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

class IconLoader {
	private static final String[] sectionNames = new String[] {
			"secLamp", "secBlind", "secAppliance", "secAppliance2", "secMusic", "secSprinkler",
			"secScene", "secTimers", "secSecurity", "secSecurity2", "secSecurity3",
			"secAlarm", "secAlarm2", "secAlarm3", "secComms", "secComms2",
			"secHvacCool", "secHvacHeat", "secHvacHeat2", "secWater", "secElectricity", 
			"secHvacHeat3", "secHvacTemp", "secMisc", "sec1", "sec2", "sec3",
			"sec4", "sec5", "sec6", "sec7", "sec8" };

	private static final String[] componentIconNames = new String[] {
			"icon1", "icon2", "icon3", "icon4", "icon5", "icon6", "icon7", "icon8",
			"icon9", "icon0", "ok", "cancel", "iconLampDec", "iconLampInc",
			"iconDeviceOff", "iconDeviceOn", "iconDeviceStandby", "iconDeviceSwitch",
			"iconSprinklerOn", "iconScene", "iconLampOff", "iconLampOn", "iconLampReg",
			"iconBlindMoveDown", "iconBlindMoveUp", "iconBlindStepDown", "iconBlindStepUp",
			"iconBlindUp", "iconBlindMiddle", "iconBlindDown", "iconUnforce",
			"iconLocked", "iconForceOff", "iconForceOn", "iconAlarmBurglar",
			"iconAlarmFire", "iconAlarmGasTank", "iconAlarmWater", "iconTimer",
			"iconTimer2", "iconHomeEnter", "iconHomeExit", "iconHomeIn", "iconHomeOut",
			"iconTempDec", "iconTempInc", "iconAudioDec", "iconAudioInc", "iconAudioOff",
			"iconAudioOn", "iconPlay", "iconPause", "iconStop", "iconMediaRec",
			"iconMediaEject", "iconMediaPrev", "iconMediaNext",	"iconMediaRew",
			"iconMediaFF",
			"none", "arrowLeft", "arrowUp", "arrowDown",
			"arrowRight", "arrowRightFast", "arrowLeftFast",
			"arrow2Left", "arrow2Up", "arrow2Down", "arrow2Right" };
	
	private static final Color tintColor = new Color(0, 40, 110);

	private static final String[] imageExtensions = new String[] { ".gif", ".png" };
	
	/**
	 * Resource names are prefix + '/' + name, for example "hc1/secLamp", which getResource
	 * resolves relative to this class's package. margin is passed on as ChooserData's second
	 * argument, the value that getColumns reads back.
	 */
	private static ChooserData loadIconSet(String prefix, int margin,
			String[] names) {
		// LinkedHashMap keeps the order of names, so the icons come out in array order. A name
		// with no matching resource is stored with a null icon.
		Map m = new LinkedHashMap();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			m.put(name, loadIcon(prefix + '/' + name));
		}

		return new ChooserData(m, margin);
	}

	/**
	 * Builds a new set with the same keys, in the same order, and the same column count.
	 */
	private static ChooserData tintIconSet(ChooserData m, int w, int h,
			Color color) {
		Map n = new LinkedHashMap();
		for(Iterator i = m.getEntries().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			Object name = e.getKey();
			ImageIcon icon = (ImageIcon)e.getValue();
			// Each tile is created at the full w-by-h size, and the colour is filled before the
			// icon is drawn, so the icon's transparent pixels show the fill colour.
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	        Graphics g = bi.getGraphics();
	        g.setColor(color);
	        g.fillRect(0, 0, w, h);
	        // Centres the icon: for w = 48 and a 32-pixel-wide icon, dx = 8. An icon larger than
	        // the tile gets a negative offset and is clipped on both sides.
	        int dx = (w-icon.getIconWidth()) / 2;
	        int dy = (h-icon.getIconHeight()) / 2;
	        g.drawImage(icon.getImage(), dx, dy, null);
	        g.dispose();
			n.put(name, new ImageIcon(bi));
		}
		return new ChooserData(n, m.getColumns());
	}

	/**
	 * Extensions are tried in array order, so a .gif wins over a .png of the same name. Returns
	 * null when neither exists.
	 */
	private static ImageIcon loadIcon(String name) {
		ImageIcon icon = null;
		for(int j = 0; j < imageExtensions.length; j++) {
			URL url = IconLoader.class.getResource(name + imageExtensions[j]);
			if (url != null) {
				icon = new ImageIcon(url, null);
				break;
			}
		}
		return icon;
	}
	
	/**
	 * Inserts "_WxH" before the last dot in the name, for example "logo.png" at 320x240 gives
	 * "logo_320x240.png", and a name with no dot gives "logo_320x240". Returns null if that
	 * resource does not exist.
	 */
	static Image loadScaledImage(String name, int w, int h) {
		String size = w + "x" + h;
		String fixedName;
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			fixedName = name + '_' + size;
		} else {
			fixedName = name.substring(0, dot) + '_' + size + name.substring(dot);
		}
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		URL url = IconLoader.class.getResource(fixedName);
		if (url == null) return null;
		return toolkit.getImage(url);
	}

	/**
	 * The platform string is the resource folder for both sets. Only the section icons are tinted
	 * and resized to w by h.
	 */
	static Map loadIconSets(String platform, int w, int h) {
		Map r = new HashMap();
		ChooserData cd;
		cd = loadIconSet(platform, 8, sectionNames);
		cd = tintIconSet(cd, w, h, tintColor);
		r.put("sections", cd);
		r.put("components", loadIconSet(platform, 10, componentIconNames));
		return r;
	}
}
