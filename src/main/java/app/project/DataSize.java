package app.project;

public enum DataSize {
  BITS_1("1b", 1),
  BITS_2("2b", 2),
  BITS_4("4b", 4),
  BYTE_1("1B", 8),
  BYTES_2("2B", 16),
  BYTES_3("3B", 24),
  BYTES_4("4B", 32),
  BYTES_14("14B", 112);

  private DataSize(String code, int bits) {
    this.code = code;
    this.bitCount = bits;
  }

  // Returns a code representing the size
  public final String getCode() {
    return code;
  }

  // Returns true if the type has a whole number of bytes 
  // as values, or false if it is smaller.
  public final boolean isByteSized() {
    return bitCount >= 8;
  }

  // Returns the number of bits of data
  public final int getBitCount() {
    return bitCount;
  }

  // Returns the number of bytes to store the data
  public final int getByteCount() {
    // Integer division truncates, so sub-byte sizes such as BITS_4 give 0, and BYTES_14 gives 14.
    return bitCount / 8;
  }

  /**
   * Codes are case-sensitive: "1b" is one bit and "1B" is one byte. An unknown or null code throws
   * IllegalArgumentException.
   */
  public static DataSize fromCode(String code) {
    for (DataSize size : values().clone()) {
      if (size.code.equals(code))
        return size;
    }

    throw new IllegalArgumentException("Invalid size id " + code);
  }

  private String code;
  private int bitCount;
}
