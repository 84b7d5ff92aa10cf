/*
 * Maps five behaviour states to codes 1 to 5 and converts in both directions.
 */
package com.weldarex.iec61850.enums;

public enum BEH {
  on(1),
  blocked(2),
  test(3),
  testblocked(4),
  off(5);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * The shortcut never hits, because each code is one above its position. For off, code 5 fails
   * the bound check against five constants, and the loop returns it. Codes 0 and 6 throw.
   */
  public static BEH swigToEnum(int swigValue) {
    BEH[] swigValues = BEH.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (BEH swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + BEH.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private BEH() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private BEH(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private BEH(BEH swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
