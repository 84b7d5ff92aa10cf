/*
 * Maps seven restraint modes to the codes 1 to 7 and back; swigToEnum checks the constant at the
 * code's index first and otherwise scans all constants.
 */
package com.weldarex.iec61850.enums;

public enum RESTRAINTMODE {
  None(1),
  secondHarmonic(2),
  fifthHarmonic(3),
  secondandFifthHarmonic(4),
  Waveformanalysis(5),
  secondHarmonicandwaveformanalysis(6),
  Other(7);

  public final int swigValue() {
    return swigValue;
  }

  public static RESTRAINTMODE swigToEnum(int swigValue) {
    RESTRAINTMODE[] swigValues = RESTRAINTMODE.class.getEnumConstants();
    // Each code is one above its index, so this check always fails. Lookups of 1 to 7 are found by
    // the loop, and 0 or 8 reach the exception.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RESTRAINTMODE swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RESTRAINTMODE.class + " with value " + swigValue);
  }

  private RESTRAINTMODE() {
    this.swigValue = SwigNext.next++;
  }

  private RESTRAINTMODE(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private RESTRAINTMODE(RESTRAINTMODE swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
