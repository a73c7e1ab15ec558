/*
 * Lists the supported KNX versions in ascending order, each paired with an XML version string, and
 * compares them by the numeric major and minor parts parsed from the version text.
 */
package app.project;

public enum KnxVersion {
  V1_5("1.5", "1.3"),
  V1_6("1.6", "1.4"),
  V1_7("1.7", "1.4.2"),
  V1_8("1.8", "1.4.4"),
  V1_9("1.9", "1.5"),
  V1_10("1.10", "1.6"),
  V1_11("1.11", "1.6.1"),
  V1_12("1.12", "1.7"),
  V1_13("1.13", "1.7.1"),
  V1_14("1.14", "1.8"),
  V1_15("1.15", "1.8.1"),
  V1_16("1.16", "1.8.1"),
  V1_17("1.17", "1.8.2"),
  V1_18("1.18", "1.9"),
  V1_19("1.19", "2.0"),
  V1_20("1.20", "2.1");

  private KnxVersion(String version, String xmlVersion) {
    this.xmlVersion = xmlVersion;

    int[] parts = parseVersion(version);

    this.major = parts[0];
    this.minor = parts[1];
  }

  public final String getXmlVersion() {
    return xmlVersion;
  }

  public final String getVersionString() {
    return major + "." + minor;
  }

  public final boolean isSameMajorUpTo(String version) {
    int[] parts = parseVersion(version);
    // For V1_12, "1.14" gives true and "2.0" gives false.
    return (major == parts[0] && minor <= parts[1]);
  }

  public final KnxVersion maxWith(KnxVersion otherVersion) {
    // Compares numbers rather than strings, so V1_9.maxWith(V1_10) returns V1_10; an equal version
    // returns this.
    return (otherVersion.major > major ||
              (otherVersion.major == major && otherVersion.minor > minor) ) ?
        otherVersion : this;
  }

  public static boolean isAboveLatest(String version) {
    KnxVersion[] versions = values();
    // The last declared constant is taken as the newest, so the declaration order must stay
    // ascending.
    KnxVersion latest = versions[versions.length -1];

    int[] parts = parseVersion(version);
    int major = parts[0];
    int minor = parts[1];

    return latest.major < major || (latest.major == major && latest.minor < minor);
  }

  private static int[] parseVersion(String version) {
    if (version == null)
      throw invalidVersion(null);

    // Splits at the first dot, so "1.2.3" fails on the minor part "2.3", and every parse failure
    // becomes IllegalArgumentException.
    int dot = version.indexOf(".");

    if (dot == -1)
      throw invalidVersion(version);

    try {
      int major = Integer.parseInt(version.substring(0, dot));
      int minor = Integer.parseInt(version.substring(dot + 1));

      return new int[] { major, minor };
    } catch (Exception e) {
      throw invalidVersion(version);
    }
  }

  private final static RuntimeException invalidVersion(String version) {
    return new IllegalArgumentException("Invalid version " + version);
  }

  private final int major;
  private final int minor;
  private final String xmlVersion;
}
