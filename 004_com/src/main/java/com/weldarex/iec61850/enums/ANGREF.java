/*
 * Maps V, A and other to codes 0 to 2 and converts in both directions. The direct index lookup
 * succeeds for every valid code because each code equals its position.
 */
package com.weldarex.iec61850.enums;

public enum ANGREF {
  V(0),
  A(1),
  other(2);

  public final int swigValue() {
    return swigValue;
  }

  public static ANGREF swigToEnum(int swigValue) {
    ANGREF[] swigValues = ANGREF.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ANGREF swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Thrown for codes such as -1 or 3, after the loop finds no match.
    throw new IllegalArgumentException("No enum " + ANGREF.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ANGREF() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ANGREF(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ANGREF(ANGREF swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
