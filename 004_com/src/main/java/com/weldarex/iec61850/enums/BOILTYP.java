/*
 * Maps boiler kinds to codes 0, 1, 2 and 99 and converts in both directions.
 */
package com.weldarex.iec61850.enums;

public enum BOILTYP {
  Notapplicable(0),
  Regularboiler(1),
  Condensingboiler(2),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Codes 0 to 2 resolve by direct index. Code 99 lies beyond the four-element array, so Other is
   * found by the loop, and any code from 3 to 98 throws.
   */
  public static BOILTYP swigToEnum(int swigValue) {
    BOILTYP[] swigValues = BOILTYP.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (BOILTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + BOILTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private BOILTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private BOILTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private BOILTYP(BOILTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Fixed for each constant, and it is the only state a constant holds.
   */
  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
