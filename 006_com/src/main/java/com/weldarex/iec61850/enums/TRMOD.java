/*
 * Numbers threephasetripping 1, oneorthreephasetripping 2 and specific 3, the first explicitly and
 * the others through the counter, and decodes codes back to these constants.
 */
package com.weldarex.iec61850.enums;

public enum TRMOD {
  threephasetripping(1),
  oneorthreephasetripping,
  specific;

  public final int swigValue() {
    return swigValue;
  }

  public static TRMOD swigToEnum(int swigValue) {
    TRMOD[] swigValues = TRMOD.class.getEnumConstants();
    // With each code one above its position, the direct index check fails for every code: 1 reads
    // slot 1's code 2, and the scan then returns the match.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TRMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TRMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TRMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TRMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TRMOD(TRMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
