/*
 * Turns one group address node into a tab-separated export line, and separately works out the
 * lowest KNX version a configuration tree needs. The node constructor reads the node's
 * AddressLevel to fill the main, middle and sub texts and the formatted address, and describeLine
 * joins them. An instance made with the no-argument constructor keeps depth zero, so describeLine
 * throws on it. requiredVersion walks the configuration sections from a V1_5 floor and raises the
 * result with maxWith for each feature it finds, passing the logic section to logicVersion and
 * station or entry scans to the small has* helpers.
 */
package app.project;

import com.jalrerio.knxview.config.model.params.Parameter;

import app.config.AppConfig;
import app.platform.Platform;

import java.util.Map;

public class AddressExport {
  /**
   * Texts of the three address levels as written into the export line; a level the node does not
   * fill stays null, and "*" marks a level the address leaves open.
   */
  private String mainLevel;
  private String middleLevel;
  private String subLevel;
  private String address;
  /**
   * Number of address levels (1 to 3 for a node-built instance), which selects how describeLine
   * joins the texts.
   */
  private int depth;

  /**
   * Puts the node's own name in the slot that matches its level and fills the higher slots from
   * parent names, so the node needs as many ancestors as its level implies.
   */
  public AddressExport(AddressNode node) {
    AddressLevel level = node.getLevel();
    depth = level.getLevels();

    // ROOT is the only level with zero levels, so a root node cannot be exported.
    if (depth == 0)
      throw new IllegalArgumentException("No exportable address");

    this.address = node.getLevel().format(node);

    if (level == AddressLevel.MAIN2 || level == AddressLevel.MAIN3) {
      // Main group: wildcards for middle and sub levels
      this.subLevel = "*";
      this.middleLevel = "*";
      this.mainLevel = node.getName();
    } else if (level == AddressLevel.INTERMEDIATE3) {
      // Middle group: wildcard for sub level
      this.subLevel = "*";
      this.middleLevel = node.getName();
      this.mainLevel = node.getParent().getName();
    } else {
      // Every other level (external groups, internal addresses and the unnumbered container
      // levels) puts the node's own name in the sub slot.
      this.subLevel = node.getName();

      // For two levels the parent is the main group; depth 1 sets neither main nor middle, so the
      // line holds only the address and the name.
      if (depth == 2) {
        this.mainLevel = node.getParent().getName();
      } else if (depth == 3) {
        // For three levels the parent is the middle group and the grandparent the main group.
        this.middleLevel = node.getParent().getName();
        this.mainLevel = node.getParent().getParent().getName();
      }
    }
  }

  /**
   * Leaves every field null and depth zero, so describeLine on such an instance throws
   * IllegalStateException.
   */
  public AddressExport() {}

  // Creates a line describing a group address
  public final String describeLine() {
    String mainDesc;

    // For example, a depth 3 node 2/3/5 named "Hall" under main "1.OG" and middle "Light" gives
    // "1_OG.Light.2/3/5\tHall\tnone\tnone". The address is appended as is; only the level texts are
    // converted.
    switch (depth) {
      // Depth 1 has no level texts, so the address alone fills the first column.
      case 1:
        mainDesc = address;
        break;
      case 2:
        // toUnderscores needs a non-null level text, which the node constructor supplies for
        // depths 2 and 3.
        mainDesc = toUnderscores(mainLevel) + "." + address;
        break;
      case 3:
        mainDesc = toUnderscores(mainLevel) + "." +
            toUnderscores(middleLevel) + "." + address;
        break;
      default:
        // Only reached with depth 0, which only the no-argument constructor leaves behind.
        throw new IllegalStateException();
    }

    // Four tab-separated columns: the dotted group path, the sub text (the node's name, or "*" for
    // main and middle groups) and two fixed "none" columns.
    return mainDesc + "\t" + subLevel + "\t" + "none" + "\t" + "none";
  }

  /**
   * Each dot becomes an underscore so that a level name such as 1.OG cannot be confused with the
   * dots that separate the path levels.
   */
  private static String toUnderscores(String value) {
    return value.replace('.', '_');
  }

  // Find the version required by this project
  public static KnxVersion requiredVersion(ConfigNode rootNode,
      Platform platform) {
    // Every later check only raises the version through maxWith, so the checks can run in any
    // order and the result is the highest minimum among the features found.
    KnxVersion version = KnxVersion.V1_5;
    Map<String,ConfigNode> root = rootNode.getSectionMap();
    // This section and the others read below without a null test must exist, and each Boolean
    // value read must be non-null; otherwise the method call or the unboxing throws
    // NullPointerException.
    ConfigNode general = root.get("sectionId.general");

    // The platform alone can raise the floor, whatever features the project uses.
    if (platform.equals(Platform.HC1I)) {
      version = version.maxWith(KnxVersion.V1_18);
    } else if (platform.equals(Platform.SER1)) {
      version = version.maxWith(KnxVersion.V1_19);
    }

    Map<String,ConfigNode> generalChildren = general.getSectionMap();
    ConfigNode inputs = generalChildren.get("sectionId.inputs");

    // Inputs require 1.19
    if (inputs != null && inputs.getChildCount() != 0) {
      version = version.maxWith(KnxVersion.V1_19);
    }

    ConfigNode roomThermostats = generalChildren.get("sectionId.roomThermostats");
    // Unlike the inputs section, the thermostat section is not null-checked and must be present.
    int thermostatCount = roomThermostats.getChildCount();

    // Multiple room thermostats added in 1.19
    if (thermostatCount > 1) {
      version = version.maxWith(KnxVersion.V1_19);
    } else if (thermostatCount == 1) {
      // With exactly one thermostat, its sensor type and its machine mode decide. sensorType must
      // be non-null.
      ConfigNode thermostat = roomThermostats.getChildAt(0);
      String sensorType = (String) thermostat.getValue("sensorType");

      // Non-internal sensors require 1.6
      if (!sensorType.startsWith("internal")) {
        version = version.maxWith(KnxVersion.V1_6);
      }

      // A null mode fails the equals test, so only the exact 1bit_hc value raises the version.
      String mode = (String) thermostat.getValue("mMode");

      // 1bit_hc mode added in 1.14
      if ("1bit_hc".equals(mode))
        version = version.maxWith(KnxVersion.V1_14);
    }

    // Door bell button added in 1.7
    boolean doorBell = (Boolean) general.getValue("doorBell");

    if (doorBell)
      version = version.maxWith(KnxVersion.V1_7);

    String language = (String) general.getValue("language");

    // Catalan language added in 1.10
    if ("ca".equals(language))
      version = version.maxWith(KnxVersion.V1_10);

    String pageNames = (String) general.getValue("pageNames");

    // Section page names added in 1.12
    if ("sections".equals(pageNames))
      version = version.maxWith(KnxVersion.V1_12);

    // The port must be a non-null Number; any value other than 80, e.g. 8080, needs 1.12.
    Number port = (Number) general.getValue("webServerPort");

    // Server port added in 1.12
    if (port.intValue() != 80)
      version = version.maxWith(KnxVersion.V1_12);

    // The special pages, maps and later sections are top-level entries of the root map, not
    // children of the general section.
    ConfigNode specialPages = root.get("sectionId.specialPages");

    boolean gestures = (Boolean) specialPages.getValue("gestures");

    // Gestures attribute added in 1.14
    if (gestures)
      version = version.maxWith(KnxVersion.V1_14);

    // Both null and "0" mean no access level is set and leave the version unchanged.
    String camerasAccess = (String) specialPages.getValue("camerasAccessLevel");

    // Cameras access level added in 1.16
    if (camerasAccess != null && !"0".equals(camerasAccess))
      version = version.maxWith(KnxVersion.V1_16);

    ConfigNode maps = root.get("sectionId.maps");
    String backButton = (String) maps.getValue("backButton");

    // Map back button added in 1.15
    if ("prev".equals(backButton))
      version = version.maxWith(KnxVersion.V1_15);

    String shortcuts = (String) maps.getValue("shortcuts");

    // Shortcuts added in 1.15
    if (shortcuts != null && !"0".equals(shortcuts))
      version = version.maxWith(KnxVersion.V1_15);

    ConfigNode pages = root.get("sectionId.pages");
    int pageCount = pages.getChildCount();

    // Every widget in every row of every page is visited, but only hvac and color components
    // affect the result.
    for (int p = 0; p < pageCount; p++) {
      ConfigNode page = pages.getChildAt(p);

      // Zoned backgrounds added in 1.15
      if (page.getValue("zoneBg") != null)
        version = version.maxWith(KnxVersion.V1_15);

      int rowCount = page.getChildCount();
      for (int r = 0; r < rowCount; r++) {
        ConfigNode row = page.getChildAt(r);
        int widgetCount = row.getChildCount();

        for (int w = 0; w < widgetCount; w++) {
          ConfigNode widget = row.getChildAt(w);

          String id = widget.getTypeId();

          if ("componentId.hvac".equals(id)) {
            // For example, an irsc unit needs 1.12 only when version-irsc is new, while an hc unit
            // in 1bit_hc mode passes both the 1.12 and the 1.14 checks and ends at 1.14.
            String type = (String) widget.getValue("type");

            // These HVAC types require 1.12
            if ("hc".equals(type) || "intesis".equals(type) ||
                 ("irsc".equals(type) &&
                  "new".equals(widget.getValue("version-irsc"))))
              version = version.maxWith(KnxVersion.V1_12);

            // HVAC 1bit_hc mode added in 1.14
            if ("hc".equals(type) &&
                  "1bit_hc".equals(widget.getValue("mMode"))) {
              version = version.maxWith(KnxVersion.V1_14);
            }

            // Intesis MH-RC-KNX-1i model added in 1.17
            if ("intesis".equals(type) &&
                  "MH-RC-KNX-1i".equals(widget.getValue("model-intesis")))
              version = version.maxWith(KnxVersion.V1_17);

          } else if ("componentId.color".equals(id)) {
            // Color components added in 1.7
            version = version.maxWith(KnxVersion.V1_7);
          }
        }
      }
    }

    ConfigNode timers = root.get("sectionId.timers");
    int timerCount = timers.getChildCount();

    for (int t = 0; t < timerCount; t++) {
      ConfigNode timer = timers.getChildAt(t);

      boolean namedActions = (Boolean) timer.getValue("namedActions");

      // Named actions added in 1.17
      if (namedActions) {
        // One timer with named actions already gives the 1.17 this loop can add, so the scan stops
        // there.
        version = version.maxWith(KnxVersion.V1_17);
        break;
      }
    }

    ConfigNode scenes = root.get("sectionId.scenes");
    boolean editable = (Boolean) scenes.getValue("editable");

    // Scenes editable added in 1.10
    if (editable)
      version = version.maxWith(KnxVersion.V1_10);

    ConfigNode security = root.get("sectionId.security");
    Map<String,ConfigNode> securityChildren = security.getSectionMap();
    // The psim settings sit one level down, inside the security section's own section map.
    ConfigNode psim = securityChildren.get("sectionId.psim");
    boolean runningObjs = (Boolean) psim.getValue("runningObjs");

    // PSIM running objects added in 1.9
    if (runningObjs)
      version = version.maxWith(KnxVersion.V1_9);

    ConfigNode logic = root.get("sectionId.logic");

    // Check every possible logic configuration variant
    version = logicVersion(logic, version);

    ConfigNode email = root.get("sectionId.email");
    Map<String,ConfigNode> emailChildren = email.getSectionMap();
    // The notifications table is likewise nested inside the email section's section map.
    ConfigNode notifications = emailChildren.get("sectionId.emailNotifications");

    // Email notifications added in 1.12
    if (notifications.getChildCount() != 0)
      version = version.maxWith(KnxVersion.V1_12);

    ConfigNode doorPhone = root.get("sectionId.doorPhone");
    String type = (String) doorPhone.getValue("type");
    int deviceCount = doorPhone.getChildCount();

    // Door phone checks run only when at least one station is configured; the station count and
    // the single station's settings set a base level that the type checks below can raise.
    if (deviceCount != 0) {
      // More than one station needs at least 1.13, whatever the type.
      if (deviceCount > 1) {
        version = version.maxWith(KnxVersion.V1_13);
      } else {
        ConfigNode station = doorPhone.getChildAt(0);

        // With a single station, the first branch gives 1.13, the second 1.12, and every other
        // single station still needs 1.6; the last condition of the first branch does not depend
        // on the type, so such a station gets 1.13 under any type.
        if ("baudisch".equals(type) ||
              ("2n-helios-ip-pro".equals(type) &&
                  "mjpeg".equals(station.getValue("videoEncoding"))) ||
              Boolean.FALSE.equals(station.getValue("heliosPro"))) {
          version = version.maxWith(KnxVersion.V1_13);
        } else if ("robin-sv".equals(type) || "alphatech".equals(type) ||
            "behnke".equals(type) ||
            ("mobotix-t24".equals(type) &&
                "new".equals(station.getValue("mobotixActions")))) {
          version = version.maxWith(KnxVersion.V1_12);
        } else {
          version = version.maxWith(KnxVersion.V1_6);
        }
      }

      // These type checks add to the count-based level above and never lower it.
      if ("adatis".equals(type)) {
        // ADATIS station type added in 1.20
        version = version.maxWith(KnxVersion.V1_20);
      } else if ("rocom".equals(type) || "wantec".equals(type)) {
        // Rocom and Wantec stations added in 1.17
        version = version.maxWith(KnxVersion.V1_17);
      } else if ("behnke".equals(type)) {
        // Behnke v2 stations added in 1.17
        if (hasStationType(doorPhone, deviceCount, "behnke-v2")) {
          version = version.maxWith(KnxVersion.V1_17);
        }
      } else if ("alphatech".equals(type)) {
        // Alphatech HTTP door actions added in 1.14
        if (hasHttpDoorAction(doorPhone, deviceCount)) {
          version = version.maxWith(KnxVersion.V1_14);
        }
      } else if ("tcs".equals(type)) {
        // TCS: check for specific configuration leading to a higher version
        if (hasStationType(doorPhone, deviceCount, "carus-argos")) {
          // Carus Argos added in 1.20
          version = version.maxWith(KnxVersion.V1_20);
        } else if (deviceCount > 1) {
          // TCS with multiple stations in 1.16
          version = version.maxWith(KnxVersion.V1_16);
        } else {
          // Only one station exists here, so hasHttpDoorAction is given a count of 1 and looks at
          // that station alone; a single non-gateway station without http door actions moves a 1.6
          // base up to 1.12.
          ConfigNode station = doorPhone.getChildAt(0);
          String stationType = (String) station.getValue("stationType");

          if ("tcs-gateway".equals(stationType)) {
            // TCS Gateway stations added in 1.15
            version = version.maxWith(KnxVersion.V1_15);
          } else {
            // Other TCS stations in 1.14 if using HTTP door actions
            if (hasHttpDoorAction(doorPhone, 1)) {
              version = version.maxWith(KnxVersion.V1_14);
            } else {
              version = version.maxWith(KnxVersion.V1_12);
            }
          }
        }
      }

      // External cameras in 1.20

      for (int s = 0; s < deviceCount; s++) {
        ConfigNode station = doorPhone.getChildAt(s);
        String camera = (String) station.getValue("camera");

        // V1_20 is the highest constant, so once an external camera is found no later station can
        // raise the result and the loop stops; before that, each station's doorPhoneEvents value
        // must be non-null.
        if ("external".equals(camera)) {
          version = version.maxWith(KnxVersion.V1_20);
          break;
        }

        // Door phone events added in 1.18
        boolean events = (Boolean) station.getValue("doorPhoneEvents");

        if (events)
          version = version.maxWith(KnxVersion.V1_18);
      }
    }

    // Cameras require 1.9, some models 1.11

    ConfigNode cameras = root.get("sectionId.cameras");
    int cameraCount = cameras.getChildCount();

    if (cameraCount != 0) {
      // Any camera needs 1.9; the scan then stops at the first camera whose manufacturer and model
      // match, since 1.11 is all this loop can add.
      version = version.maxWith(KnxVersion.V1_9);

      for (int c = 0; c < cameraCount; c++) {
        ConfigNode camera = cameras.getChildAt(c);
        String manufacturer = (String) camera.getValue("manufacturer");

        if ("generic".equals(manufacturer) || "vivotek".equals(manufacturer) ||
            ("mobotix".equals(manufacturer) && "t24m".equals(camera.getValue("model-mobotix"))) ||
            ("axis".equals(manufacturer) && "m1011".equals(camera.getValue("model-axis")))) {
          version = version.maxWith(KnxVersion.V1_11);
          break;
        }
      }
    }

    // Shared vars added in 1.8
    if (AppConfig.isSet("features.sharedVars")) {
      // The shared variables section is read only when the application feature flag is set, so
      // without that flag shared variables never affect the result.
      ConfigNode sharedVars = root.get("sectionId.sharedVars");
      boolean enabled = (Boolean) sharedVars.getValue("enabled");

      if (enabled)
        version = version.maxWith(KnxVersion.V1_8);
    }

    // With no feature found, the result is V1_5 or the platform minimum.
    return version;
  }

  /**
   * Scans the first count stations of the door phone table and reports whether any has the given
   * stationType, stopping at the first match; count must not exceed the table's child count.
   */
  private static boolean hasStationType(ConfigNode table, int count,
      String type) {
    boolean found = false;

    for (int s = 0; s < count; s++) {
      ConfigNode station = table.getChildAt(s);

      if (type.equals(station.getValue("stationType"))) {
        found = true;
        break;
      }
    }

    return found;
  }

  /**
   * Same scan as hasStationType but looks for a doorActions value of http; a count of 1 checks
   * only the first station.
   */
  private static boolean hasHttpDoorAction(ConfigNode table, int count) {
    boolean http = false;

    for (int s = 0; s < count; s++) {
      ConfigNode station = table.getChildAt(s);

      if ("http".equals(station.getValue("doorActions"))) {
        http = true;
        break;
      }
    }

    return http;
  }

  /**
   * Returns the incoming version raised by the logic features: the converter and arithmetic
   * cascade, the comparator options, and the DPT2/DPT3 and selective-trigger checks that give
   * 1.20. All six logic subsections must be present.
   */
  private static KnxVersion logicVersion(ConfigNode logic, KnxVersion version) {
    Map<String,ConfigNode> logicChildren = logic.getSectionMap();
    ConfigNode logicGates = logicChildren.get("sectionId.logicGates");
    ConfigNode multiplexers = logicChildren.get("sectionId.multiplexers");
    ConfigNode delayers = logicChildren.get("sectionId.delayers");
    ConfigNode comparators = logicChildren.get("sectionId.comparators");
    ConfigNode converters = logicChildren.get("sectionId.converters");
    ConfigNode arithmeticFuncs = logicChildren.get("sectionId.arithmeticFuncs");
    int converterCount = converters.getChildCount();

    // Converters and arithmetic functions in 1.14
    // Numeric converters added in 1.18

    if (converterCount != 0 || arithmeticFuncs.getChildCount() != 0) {
      // Any converter or arithmetic entry needs at least 1.14; the cascade below picks exactly one
      // level, testing the highest first.
      boolean numeric = false;

      for (int c = 0; c < converterCount; c++) {
        ConfigNode converter = converters.getChildAt(c);
        String type = (String) converter.getValue("type");

        if ("numeric".equals(type)) {
          numeric = true;
          break;
        }
      }

      // For example, a numeric converter gives 1.18 even if another converter uses DPT4; with no
      // numeric converter, a converter on DPT12 and none on DPT4, DPT16, DPT10 or DPT11 gives
      // 1.16.
      if (numeric) {
        version = version.maxWith(KnxVersion.V1_18);
      } else if (hasDptIn(converters,
                           new String[] { "DPT4", "DPT16", "DPT10", "DPT11" }) ) {
        // DPT4, DPT16, DPT10 and DPT11 conversion added in 1.17
        version = version.maxWith(KnxVersion.V1_17);
      } else if (hasDptIn(converters,
                              new String[] { "DPT12", "DPT13", "DPT14" }) ||
                 hasDptIn(arithmeticFuncs,
                              new String[] { "DPT12", "DPT13", "DPT14" }) ) {
        // DPT12, DPT13 and DPT14 conversion added in 1.16
        version = version.maxWith(KnxVersion.V1_16);
      } else {
        version = version.maxWith(KnxVersion.V1_14);
      }
    }

    int comparatorCount = comparators.getChildCount();

    // Every matching comparator adds the same 1.14, so the scan ends at the first match.
    for (int c = 0; c < comparatorCount; c++) {
      ConfigNode comparator = comparators.getChildAt(c);
      String op = (String) comparator.getValue("op");
      String dpt = (String) comparator.getValue("dpt");

      if ("lt".equals(op) || "le".equals(op) || "DPT10".equals(dpt) ||
          "DPT11".equals(dpt) || "1o1c".equals(comparator.getValue("objs")) ) {
        // lt, le, DPT10, DPT11 and trigger based decisions added in 1.14
        version = version.maxWith(KnxVersion.V1_14);
        break;
      }
    }

    // This check runs whether or not the converter cascade ran, so DPT2 or DPT3 in any
    // multiplexer, delayer or converter still lifts the result to 1.20.
    if (hasDptIn(multiplexers, new String[] { "DPT2", "DPT3" }) ||
        hasDptIn(delayers, new String[] { "DPT2", "DPT3" }) ||
        hasDptIn(converters, new String[] { "DPT2", "DPT3" }) ||
        // Selective triggering for logic requires 1.20
        hasSelectiveTrigger(logicGates) ||
        hasSelectiveTrigger(comparators) ||
        hasSelectiveTrigger(arithmeticFuncs)) {
      version = version.maxWith(KnxVersion.V1_20);
    }

    return version;
  }

  /**
   * Reports whether any entry has a selectiveTrigger parameter that is both visible and
   * Boolean.TRUE; a hidden parameter counts as off even when its value is true, and entries
   * without the parameter are skipped.
   */
  private static boolean hasSelectiveTrigger(ConfigNode table) {
    int entryCount = table.getChildCount();
    boolean selectiveTrigger = false;

    for (int l = 0; l < entryCount; l++) {
      ConfigNode entry = table.getChildAt(l);
      Parameter param = entry.getParameter("selectiveTrigger");

      if (param != null && param.isVisible() &&
            Boolean.TRUE.equals(param.getValue())) {
        selectiveTrigger = true;
        break;
      }
    }

    return selectiveTrigger;
  }

  private static boolean hasDptIn(ConfigNode table, String[] dpts) {
    // For example, {"DPT2","DPT3"} becomes "|DPT2|DPT3|", and each entry's dpt is then looked up
    // as "|dpt|", so DPT1 does not match DPT12. Every entry needs a non-null dpt.
    String ids = "|";

    for (int i = 0; i < dpts.length; i++)
      ids += dpts[i] + "|";

    boolean found = false;
    // An empty table leaves found false.
    int entryCount = table.getChildCount();

    for (int e = 0; e < entryCount; e++) {
      ConfigNode entry = table.getChildAt(e);
      String dpt = (String) entry.getValue("dpt");

      if (ids.contains("|" + dpt + "|")) {
        found = true;
        break;
      }
    }

    return found;
  }
}
