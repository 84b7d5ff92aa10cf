/*
 * Maps the phase constants A, B and C to the ints 0, 1 and 2; swigValue() returns a constant's
 * int, and swigToEnum returns the constant for an int.
 */
package com.weldarex.iec61850.enums;

public enum PHSID {
  A(0),
  B(1),
  C(2);

  public final int swigValue() {
    return swigValue;
  }

  public static PHSID swigToEnum(int swigValue) {
    PHSID[] swigValues = PHSID.class.getEnumConstants();
    // Each value equals its index, so every valid int returns here; 2 gives C.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (PHSID swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Any other int, such as 3, ends here.
    throw new IllegalArgumentException("No enum " + PHSID.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private PHSID() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private PHSID(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private PHSID(PHSID swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
