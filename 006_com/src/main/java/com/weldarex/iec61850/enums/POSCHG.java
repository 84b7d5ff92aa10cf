package com.weldarex.iec61850.enums;

/**
 * Maps three movement commands, StopMovment, RaiseIncrease and LowerDecrease, to the ints 1, 2 and
 * 3, converted both ways by swigValue() and swigToEnum.
 */
public enum POSCHG {
  StopMovment(1),
  RaiseIncrease(2),
  LowerDecrease(3);

  public final int swigValue() {
    return swigValue;
  }

  public static POSCHG swigToEnum(int swigValue) {
    POSCHG[] swigValues = POSCHG.class.getEnumConstants();
    // Each value sits one above its index, so the check fails; 1 reaches the loop and returns
    // StopMovment.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (POSCHG swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // 0 or 4 lands here.
    throw new IllegalArgumentException("No enum " + POSCHG.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private POSCHG() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private POSCHG(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private POSCHG(POSCHG swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
