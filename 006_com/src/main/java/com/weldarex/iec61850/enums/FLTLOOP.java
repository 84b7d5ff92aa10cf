/*
 * Assigns codes 1 to 7 to its constants and finds a constant from its code, throwing when none
 * carries it.
 */
package com.weldarex.iec61850.enums;

public enum FLTLOOP {
  PhaseAtoGround(1), PhaseBtoGround(2), PhaseCtoGround(3), PhaseAtoB(4), PhaseBtoC(5), PhaseCtoA(6), Other(7);

  public final int swigValue() {
    return swigValue;
  }

  public static FLTLOOP swigToEnum(int swigValue) {
    FLTLOOP[] swigValues = FLTLOOP.class.getEnumConstants();
    // With codes one above ordinals, swigToEnum(1) reads PhaseBtoGround with code 2 at index 1,
    // rejects it, and the scan returns PhaseAtoGround; swigToEnum(7) skips this test since 7 is
    // not below 7.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FLTLOOP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Zero, negative or larger codes reach here.
    throw new IllegalArgumentException("No enum " + FLTLOOP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FLTLOOP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private FLTLOOP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private FLTLOOP(FLTLOOP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
