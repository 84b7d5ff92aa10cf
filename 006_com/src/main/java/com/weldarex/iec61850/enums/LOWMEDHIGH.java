/*
 * Ties three levels, low, medium and high, to the ints 1, 2 and 3, converting both ways through
 * swigValue() and swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum LOWMEDHIGH {
  low(1),
  medium(2),
  high(3);

  public final int swigValue() {
    return swigValue;
  }

  public static LOWMEDHIGH swigToEnum(int swigValue) {
    LOWMEDHIGH[] swigValues = LOWMEDHIGH.class.getEnumConstants();
    // Every value is one above its index, so the check never holds: 3 fails the bound of 3 and the
    // loop returns high, and 0 reaches the throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LOWMEDHIGH swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LOWMEDHIGH.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private LOWMEDHIGH() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private LOWMEDHIGH(int swigValue) {
    this.swigValue = swigValue;
    // After high the counter is 4.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private LOWMEDHIGH(LOWMEDHIGH swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
