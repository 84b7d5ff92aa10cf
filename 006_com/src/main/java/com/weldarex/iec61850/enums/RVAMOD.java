/*
 * Maps Off and On to the codes 1 and 2 and back.
 */
package com.weldarex.iec61850.enums;

public enum RVAMOD {
  Off(1),
  On(2);

  public final int swigValue() {
    return swigValue;
  }

  public static RVAMOD swigToEnum(int swigValue) {
    RVAMOD[] swigValues = RVAMOD.class.getEnumConstants();
    // Index 0 holds code 1 and index 1 holds code 2, so this check never succeeds. Both codes are
    // resolved by the loop, and 0 throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RVAMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RVAMOD.class + " with value " + swigValue);
  }

  /**
   * Takes the next counter value, so a constant declared without an argument after On(2) would get
   * 3.
   */
  private RVAMOD() {
    this.swigValue = SwigNext.next++;
  }

  private RVAMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private RVAMOD(RVAMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
