/*
 * Maps two sequence types to the codes 0 and 1 and back.
 */
package com.weldarex.iec61850.enums;

public enum SEQT {
  posnegzero(0),
  dirquadzero(1);

  public final int swigValue() {
    return swigValue;
  }

  public static SEQT swigToEnum(int swigValue) {
    SEQT[] swigValues = SEQT.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SEQT swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // A code of -1 fails both the index bound and the scan, so it throws.
    throw new IllegalArgumentException("No enum " + SEQT.class + " with value " + swigValue);
  }

  /**
   * Takes the next counter value and advances it; after dirquadzero(1), that value would be 2.
   */
  private SEQT() {
    this.swigValue = SwigNext.next++;
  }

  private SEQT(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SEQT(SEQT swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Read directly by swigToEnum, both on the index path and in the scan.
   */
  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
