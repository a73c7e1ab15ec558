package app.editor;

/**
 * The editor a telegram value takes for its dpt and format: a DPT5 value shown as 0..100 (format
 * "100") or as 0..360 (format "360") is scaled onto 0..255 when written.
 */
public final class EditorTypes {

	public static final int PERCENT = 8;
	public static final int ANGLE = 10;
	public static final int NONE = -1;

	private EditorTypes() {
	}

	/**
	 * Returns 8 for a 0..100 format, 10 for a 0..360 format; otherwise -1 when orNone is true, else
	 * null.
	 */
	public static Integer findEditorType(String dpt, String format, boolean orNone) {
		if ("DPT5".equals(dpt) && "100".equals(format)) {
			return Integer.valueOf(PERCENT);
		}
		if ("DPT5".equals(dpt) && "360".equals(format)) {
			return Integer.valueOf(ANGLE);
		}
		return orNone ? Integer.valueOf(NONE) : null;
	}
}
