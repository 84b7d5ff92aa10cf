/*
 * Ties four output-fuel constants to the ints 0, 1, 2 and 99, converting between constant and int
 * through swigValue() and swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum OUTFUELTYP {
  Notapplicable(0),
  Hydrogen(1),
  Reformate(2),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static OUTFUELTYP swigToEnum(int swigValue) {
    OUTFUELTYP[] swigValues = OUTFUELTYP.class.getEnumConstants();
    // For 0 to 2 the value equals the index, so 1 returns Hydrogen at once; 99 fails the bound of
    // 4 and the loop returns Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (OUTFUELTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // An int like 3 or -1 reaches this throw.
    throw new IllegalArgumentException("No enum " + OUTFUELTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private OUTFUELTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private OUTFUELTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private OUTFUELTYP(OUTFUELTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
