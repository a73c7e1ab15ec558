/*
 * Describes each level of a group address tree: how many bits of a packed address number it owns,
 * its shift within that number, how many levels its address style has, and a MessageFormat pattern
 * that prints the address. Shifts add up along the parentLevel chain, and format walks a node's
 * ancestors to fill the pattern's numbered parts.
 */
package app.project;

import java.text.MessageFormat;

// Enumerates levels of address in KNX addresses
public enum AddressLevel {
  // two or three level addresses
  EXTERNAL3(8, 3, true, null, "{0}/{1}/{2}", "external"),
  INTERMEDIATE3(3, 3, false, EXTERNAL3, "{0}/{1}/*", "intermediate"),
  MAIN3(5, 3, false, INTERMEDIATE3, "{0}/*/*", "main"),
  EXTERNAL2(11, 2, true, null, "{0}/{1}", "external"),
  MAIN2(5, 2, false, EXTERNAL2, "{0}/*", "main"),
  // without subgroups
  INTERNAL(15, 1, true, null, "int/{0}", "internal"),
  // levels without numbers
  INTERNALS(0, 1, false, INTERNAL, "-1", "internals"),
  EXTERNALS3(0, 3, false, MAIN3, "-1", "externals"),
  EXTERNALS2(0, 2, false, MAIN2, "-1", "externals"),
  ROOT(0, 0, false, null, "-1", "root");

  static {
    AddressLevel[] levels = {
      EXTERNAL3, INTERMEDIATE3, MAIN3, EXTERNAL2, MAIN2,
      INTERNAL, INTERNALS, EXTERNALS3, EXTERNALS2, ROOT
    };
  }

  private AddressLevel(int bitWidth, int levels, boolean external,
      AddressLevel parent, String pattern, String label) {
    this.bitWidth = bitWidth;
    this.levels = levels;
    this.external = external;
    this.parentLevel = parent;
    // Each parent is declared above its child, so its shift is already set; EXTERNAL3 gets shift
    // 0, INTERMEDIATE3 8 and MAIN3 11, giving a 5/3/8-bit split.
    this.shift = (parent == null) ? 0 : parent.bitWidth + parent.shift;
    this.label = label;
    this.formatter = new MessageFormat(pattern);
  }

  public final int getBitWidth() {
    return bitWidth;
  }

  public final int getLevels() {
    return levels;
  }

  public final boolean isExternal() {
    return external;
  }

  public final int getShift() {
    return shift;
  }

  public final AddressLevel getParentLevel() {
    return parentLevel;
  }

  public final String getLabel() {
    return label;
  }

  public final int extractBits(int number) {
    // For the number 2563, MAIN3 gives (2563>>11)&31 = 1, INTERMEDIATE3 gives (2563>>8)&7 = 2 and
    // EXTERNAL3 gives 2563&255 = 3.
    return (number >> shift) & ((1 << bitWidth) - 1);
  }

  public final boolean hasBits() {
    return (bitWidth != 0);
  }

  public final int getMask() {
    return (1 << bitWidth) - 1;
  }

  /**
   * Synchronized because all callers of one constant share its parts array.
   */
  public final synchronized String format(AddressNode group) {
    fillParts(group);
    return formatter.format(parts);
  }

  // Fills the numbers of the group and its ancestors, returns the next index
  private int fillParts(AddressNode group) {
    AddressLevel level = group.getLevel();

    // A level without bits ends the recursion, so ancestor numbers fill from index 0; at most
    // three numbered levels fit in parts.
    if (!level.hasBits())
      return 0;

    int index = fillParts(group.getParent());
    parts[index] = String.valueOf(group.getValue());

    return index + 1;
  }

  private int levels;
  private int bitWidth;
  private boolean external;
  private int shift;
  private AddressLevel parentLevel;
  private String label;
  private MessageFormat formatter;
  private String[] parts = new String[3];
}
