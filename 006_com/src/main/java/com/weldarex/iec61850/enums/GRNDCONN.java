/*
 * Links each constant to an int code and maps a code back to its constant, failing on unknown
 * codes.
 */
package com.weldarex.iec61850.enums;

public enum GRNDCONN {
  Notapplicable(0), Positiveground(1), Negativeground(2), Notgrounded(3), Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static GRNDCONN swigToEnum(int swigValue) {
    GRNDCONN[] swigValues = GRNDCONN.class.getEnumConstants();
    // Codes 0 to 3 sit at matching indexes and return here; swigToEnum(99) exceeds the five
    // entries, so the scan returns Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (GRNDCONN swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // swigToEnum(4) reads code 99 at index 4, misses in the scan and throws.
    throw new IllegalArgumentException("No enum " + GRNDCONN.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private GRNDCONN() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private GRNDCONN(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private GRNDCONN(GRNDCONN swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
