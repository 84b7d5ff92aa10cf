/*
 * Translates integer codes 1 to 4 into the matching mode constants and back through swigValue and
 * swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum WEIMOD {
  Off(1),
  Operate(2),
  Echo(3),
  EchoandOperate(4);

  public final int swigValue() {
    return swigValue;
  }

  public static WEIMOD swigToEnum(int swigValue) {
    WEIMOD[] swigValues = WEIMOD.class.getEnumConstants();
    // Each code sits one above its ordinal, so this shortcut never matches; swigToEnum(4) fails
    // the length test and swigToEnum(0) finds nothing in the scan and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (WEIMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + WEIMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private WEIMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private WEIMOD(int swigValue) {
    this.swigValue = swigValue;
    // Keeping next one past this code lets a constant declared without an argument continue the
    // numbering.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private WEIMOD(WEIMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
