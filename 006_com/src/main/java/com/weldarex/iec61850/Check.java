/*
 * Pairs each check mode with an int code (nocheck 0, synchrocheck 1, interlockingcheck 2, both 3)
 * and converts in both directions through swigValue() and swigToEnum.
 */
package com.weldarex.iec61850;

public enum Check {
  nocheck(0),
  
  synchrocheck(1),
  
  interlockingcheck(2),
  
  both(3);

  public final int swigValue() {
    return swigValue;
  }

  public static Check swigToEnum(int swigValue) {
    Check[] swigValues = Check.class.getEnumConstants();
    // Each code equals its constant's position, so any code from 0 to 3 is found by direct
    // indexing. Any other code falls through the scan and throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (Check swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + Check.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private Check() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private Check(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private Check(Check swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
