/*
 * Maps five range states to the codes 0 to 4 and back; each code equals its declaration index, so
 * swigToEnum resolves every valid code on the index fast path.
 */
package com.weldarex.iec61850.enums;

public enum RANGE {
  normal(0),
  high(1),
  low(2),
  highhigh(3),
  lowlow(4);

  public final int swigValue() {
    return swigValue;
  }

  public static RANGE swigToEnum(int swigValue) {
    RANGE[] swigValues = RANGE.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RANGE swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RANGE.class + " with value " + swigValue);
  }

  private RANGE() {
    this.swigValue = SwigNext.next++;
  }

  private RANGE(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private RANGE(RANGE swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    /**
     * Held in a nested class because an enum constructor may not read the enum's own non-constant
     * static fields. After lowlow(4) it holds 5.
     */
    private static int next = 0;
  }
}
