/*
 * Gives three constants the codes 0 to 2 and turns a code back into its constant.
 */
package com.weldarex.iec61850.enums;

public enum HVID {
  fundamental(0), rms(1), absolute(2);

  public final int swigValue() {
    return swigValue;
  }

  public static HVID swigToEnum(int swigValue) {
    HVID[] swigValues = HVID.class.getEnumConstants();
    // Every code equals its ordinal, so each valid code returns through this shortcut, and the
    // scan below only runs for invalid input.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (HVID swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // swigToEnum(3) fails the length check, finds nothing in the scan and throws here.
    throw new IllegalArgumentException("No enum " + HVID.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private HVID() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private HVID(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private HVID(HVID swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
