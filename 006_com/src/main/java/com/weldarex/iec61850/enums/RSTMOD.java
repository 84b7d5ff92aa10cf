/*
 * Maps seven modes to the codes 1 to 7 and back. The index check in swigToEnum never matches here
 * because each constant sits one index below its code, so every lookup walks the constants in
 * order.
 */
package com.weldarex.iec61850.enums;

public enum RSTMOD {
  None(1),
  Harmonic2(2),
  Harmonic5(3),
  Harmonic2and5(4),
  WaveformAnalysis(5),
  WaveformAnalysisAndHarmonic2(6),
  Other(7);

  public final int swigValue() {
    return swigValue;
  }

  public static RSTMOD swigToEnum(int swigValue) {
    RSTMOD[] swigValues = RSTMOD.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RSTMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // For example, 0 and 8 match no constant and throw, with the class and the code in the
    // message.
    throw new IllegalArgumentException("No enum " + RSTMOD.class + " with value " + swigValue);
  }

  private RSTMOD() {
    this.swigValue = SwigNext.next++;
  }

  private RSTMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private RSTMOD(RSTMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
