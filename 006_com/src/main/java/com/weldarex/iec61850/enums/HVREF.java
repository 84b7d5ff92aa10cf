/*
 * Holds the same three constants and codes as HVID and maps a code back to its constant.
 */
package com.weldarex.iec61850.enums;

public enum HVREF {
  fundamental(0), rms(1), absolute(2);

  public final int swigValue() {
    return swigValue;
  }

  public static HVREF swigToEnum(int swigValue) {
    HVREF[] swigValues = HVREF.class.getEnumConstants();
    // Codes match ordinals, so swigToEnum(1) returns rms at once; a negative code fails the range
    // check and goes to the scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (HVREF swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // That scan finds nothing for codes outside 0 to 2, so they throw here.
    throw new IllegalArgumentException("No enum " + HVREF.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private HVREF() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private HVREF(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private HVREF(HVREF swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
