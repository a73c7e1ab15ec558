package app.export;

/**
 * One pair of a mapping table: a value of the model and the text config.xml holds for it.
 * Also holds the string tests the program shares.
 */
public final class Strings {

	private final Object value;
	private final String text;

	public Strings(Object value, String text) {
		this.value = value;
		this.text = text;
	}

	// The model's value.
	public Object getValue() {
		return value;
	}

	// The text written for the value.
	public String getText() {
		return text;
	}

	// True for null and "".
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// True for null and for text of whitespace only.
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	// Returns s without the prefix when it starts with it, else s.
	public static String stripPrefix(String s, String prefix) {
		if (s != null && s.startsWith(prefix)) {
			return s.substring(prefix.length());
		}
		return s;
	}
}
