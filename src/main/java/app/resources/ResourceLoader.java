package app.resources;

import java.util.Locale;

import app.config.AppConfig;
import app.i18n.Messages;

/**
 * Loads the texts of the language chosen in the settings (ui.language).
 */
public final class ResourceLoader {

	/**
	 * A language the texts can be shown in, by its code ("en").
	 */
	public static final class Language {
		private final String code;

		Language(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	// The language used when the settings name none.
	public static final Language defaultLanguage = new Language("en");

	private ResourceLoader() {
	}

	// Loads the messages of the configured language (AppConfig's default is defaultLanguage).
	public static void load() {
		Messages.setLocale(new Locale(AppConfig.getProperty("ui.language")));
	}
}
