package com.weldarex.iec61850.enums;

/**
 * Ties seven controller-term constants, P to PID, to the ints 1 to 7; swigValue() yields the int,
 * and swigToEnum maps an int back or throws IllegalArgumentException.
 */
public enum PIDALG {
  P(1),
  I(2),
  D(3),
  PI(4),
  PD(5),
  ID(6),
  PID(7);

  public final int swigValue() {
    return swigValue;
  }

  public static PIDALG swigToEnum(int swigValue) {
    PIDALG[] swigValues = PIDALG.class.getEnumConstants();
    // Index v holds value v+1, so this misses every valid int; 4 goes to the loop and returns PI,
    // and 7 fails the bound of 7.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (PIDALG swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // 0 or 8 lands here.
    throw new IllegalArgumentException("No enum " + PIDALG.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private PIDALG() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private PIDALG(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private PIDALG(PIDALG swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
