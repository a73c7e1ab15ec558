package app.export;

/**
 * Thrown when a project file's version is missing or unreadable (version null) or later than the
 * program reads (that version).
 */
public class ProjectVersionException extends Exception {

	private final String version;

	public ProjectVersionException(String version) {
		super(version == null ? "No project version" : "Unsupported project version " + version);
		this.version = version;
	}

	// The file's version, null when it has none that can be read.
	public String getVersion() {
		return version;
	}
}
