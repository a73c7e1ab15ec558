package app.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts, read from the bundle app/i18n/messages.properties by key.
 */
public final class Messages {

	private static final String BUNDLE = "app.i18n.messages";

	private static ResourceBundle bundle;

	private Messages() {
	}

	// Loads the bundle for the given language; the English file answers every key it holds.
	public static synchronized void setLocale(Locale locale) {
		bundle = ResourceBundle.getBundle(BUNDLE, locale);
	}

	// Returns the text of the key, or the key itself when the bundle has none.
	public static synchronized String get(String key) {
		if (bundle == null) {
			bundle = ResourceBundle.getBundle(BUNDLE, Locale.ROOT);
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	// Returns the text of the key with its {0}, {1}... replaced by the arguments.
	public static String format(String key, Object... args) {
		return MessageFormat.format(get(key), args);
	}
}
