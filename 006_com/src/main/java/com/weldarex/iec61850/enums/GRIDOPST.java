/*
 * Gives its three constants the codes 1 to 3 and turns a code back into the constant that carries
 * it.
 */
package com.weldarex.iec61850.enums;

public enum GRIDOPST {
  Normalconditionsnodisturbance(1), Disturbedabnormalfrequencyandorvoltagelevel(2), PSScontrolPSScontrolleroverride(3);

  public final int swigValue() {
    return swigValue;
  }

  public static GRIDOPST swigToEnum(int swigValue) {
    GRIDOPST[] swigValues = GRIDOPST.class.getEnumConstants();
    // The shortcut never matches since each code is one above its index; swigToEnum(2) reads code
    // 3 at index 2, then the scan returns Disturbedabnormalfrequencyandorvoltagelevel.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (GRIDOPST swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Codes 0, 4 or any other unlisted value throw here.
    throw new IllegalArgumentException("No enum " + GRIDOPST.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private GRIDOPST() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private GRIDOPST(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private GRIDOPST(GRIDOPST swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
