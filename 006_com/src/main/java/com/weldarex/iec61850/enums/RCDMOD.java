/*
 * Maps two recording modes to the codes 1 and 2 and back through swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum RCDMOD {
  Overwriteexistingvalues(1),
  Stopwhenfullorsaturated(2);

  public final int swigValue() {
    return swigValue;
  }

  public static RCDMOD swigToEnum(int swigValue) {
    RCDMOD[] swigValues = RCDMOD.class.getEnumConstants();
    // Codes here start at 1, so index i holds code i+1 and this check never passes. Code 1 meets
    // code 2 at index 1 and goes to the scan, while 0 or 3 throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RCDMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RCDMOD.class + " with value " + swigValue);
  }

  private RCDMOD() {
    this.swigValue = SwigNext.next++;
  }

  private RCDMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private RCDMOD(RCDMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
