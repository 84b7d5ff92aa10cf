/*
 * Maps schedule categories to the codes 0 to 5 plus 99 and back through swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum SCHDCAT {
  Notapplicable(0),
  Manual(1),
  Regular(2),
  Backup(3),
  Emergency(4),
  Maintenance(5),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static SCHDCAT swigToEnum(int swigValue) {
    SCHDCAT[] swigValues = SCHDCAT.class.getEnumConstants();
    // Codes 0 to 5 match their index and return here. Code 99 exceeds the array length of 7 and is
    // found by the scan. Code 6 meets Other (99) at index 6, fails the check, and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SCHDCAT swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SCHDCAT.class + " with value " + swigValue);
  }

  private SCHDCAT() {
    this.swigValue = SwigNext.next++;
  }

  private SCHDCAT(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SCHDCAT(SCHDCAT swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
