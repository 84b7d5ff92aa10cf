/*
 * Gives each constant an int code from 1 to 4 and looks constants up by that code.
 */
package com.weldarex.iec61850.enums;

public enum FANCTL {
  Inactive(1), Stage1(2), Stage2(3), Stage3(4);

  public final int swigValue() {
    return swigValue;
  }

  public static FANCTL swigToEnum(int swigValue) {
    FANCTL[] swigValues = FANCTL.class.getEnumConstants();
    // Codes are offset by one from ordinals, so this test fails for each input: swigToEnum(3)
    // finds Stage3 with code 4 at index 3, and the scan returns Stage2.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FANCTL swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Any code outside 1 to 4, including 0, throws with the class and the value in the message.
    throw new IllegalArgumentException("No enum " + FANCTL.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FANCTL() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private FANCTL(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private FANCTL(FANCTL swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
