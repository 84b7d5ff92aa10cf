/*
 * Maps between native integers and the two phase-type constants, converting with swigValue() and
 * back with swigToEnum.
 */
package com.weldarex.iec61850.enums;

/** Contains values from "actyp". */
public enum ACTYP {
  SinglePhase (0),
  ThreePhase (1);

  public final int swigValue() {
    return swigValue;
  }

  public static ACTYP swigToEnum(int swigValue) {
    ACTYP[] swigValues = ACTYP.class.getEnumConstants();
    // Both values equal their positions, so swigToEnum(1) returns ThreePhase straight from the
    // index check. Any other value, such as 2, finds nothing in the scan and throws
    // IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ACTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ACTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ACTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ACTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ACTYP(ACTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
