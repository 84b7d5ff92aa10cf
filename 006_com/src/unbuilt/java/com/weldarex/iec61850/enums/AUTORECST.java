/*
 * Three recovery-state constants numbered from 1, converted to and from native integers with
 * swigValue() and swigToEnum.
 */
package com.weldarex.iec61850.enums;

/** Contains values from "autorecSt". Automatic recovery state types. */
public enum AUTORECST {
  Ready (1),
  InProgress (2),
  Successfull (3);

  public final int swigValue() {
    return swigValue;
  }

  public static AUTORECST swigToEnum(int swigValue) {
    AUTORECST[] swigValues = AUTORECST.class.getEnumConstants();
    // Because numbering starts at 1, no constant sits at its own index. swigToEnum(2) finds
    // Successfull (3) at index 2 and scans to InProgress, while swigToEnum(0) finds Ready (1),
    // scans and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (AUTORECST swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + AUTORECST.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private AUTORECST() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private AUTORECST(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private AUTORECST(AUTORECST swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
