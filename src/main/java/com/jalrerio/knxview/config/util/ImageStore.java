package com.jalrerio.knxview.config.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects images to be included in a binary under generated resource names.
 */

public final class ImageStore {
	private int counter = 0;
	/**
	 * A LinkedHashMap keeps getEntries() in registration order.
	 */
	private Map entries = new LinkedHashMap();

	/**
	 * Registers an image in the store.
	 * 
	 * @param entry
	 *            The ImageEntry to register.
	 * @return A generated resource filename.
	 */

	public final String register(ImageEntry entry) {
		String name = entry.getName();

		StringBuffer sb = new StringBuffer();
		sb.append("res");
		// Pre-increment starts at 1, so keys run res1, res2, … and stay unique within one store.
		sb.append(++counter);

		String extension = ".bin";
		if (name != null) {
			int i = name.lastIndexOf('.');
			// The extension is kept only when the dot is neither first nor last: "logo.png" gives
			// "res1.png", while ".hidden" or "img." gives ".bin".
			if (i > 0 && i < name.length() - 1) {
				extension = name.substring(i);
			}
		}

		sb.append(extension);

		String key = sb.toString();
		entries.put(key, entry);

		return key;
	}

	/**
	 * Returns the stored entries.
	 * 
	 * @return A set of Map.Entry objects, with keys (Strings) being
	 *         resource filenames, and values being ImageEntry objects.
	 */

	public final Set getEntries() {
		return entries.entrySet();
	}
}
