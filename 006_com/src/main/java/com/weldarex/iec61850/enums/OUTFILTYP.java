/*
 * Ties six output-filter constants to the ints 0 to 4 and 99; swigValue() gives the int, and
 * swigToEnum gives back the constant or throws.
 */
package com.weldarex.iec61850.enums;

public enum OUTFILTYP {
  Notapplicable(0),
  None(1),
  SeriesfilterL(2),
  ParallelfilterLC(3),
  SeriesParallelLCL(4),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static OUTFILTYP swigToEnum(int swigValue) {
    OUTFILTYP[] swigValues = OUTFILTYP.class.getEnumConstants();
    // Values 0 to 4 sit at matching indices, so 3 returns ParallelfilterLC directly; 99 fails the
    // bound of 6 and the loop finds Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (OUTFILTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // The message carries the class and the int that was not found, for example 7.
    throw new IllegalArgumentException("No enum " + OUTFILTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private OUTFILTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private OUTFILTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private OUTFILTYP(OUTFILTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
