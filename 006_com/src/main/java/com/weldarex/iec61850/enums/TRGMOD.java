/*
 * Gives Internal, External and Both the explicit codes 1, 2 and 3 and converts any of those codes
 * back to its constant.
 */
package com.weldarex.iec61850.enums;

public enum TRGMOD {
  Internal(1),
  External(2),
  Both(3);

  public final int swigValue() {
    return swigValue;
  }

  public static TRGMOD swigToEnum(int swigValue) {
    TRGMOD[] swigValues = TRGMOD.class.getEnumConstants();
    // Slot n holds the constant with code n+1, so the shortcut never applies and the loop decides
    // every lookup.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TRGMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Reached when no constant carries the code, for example 0 or 4. Callers get an exception
    // rather than null.
    throw new IllegalArgumentException("No enum " + TRGMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TRGMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TRGMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TRGMOD(TRGMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
