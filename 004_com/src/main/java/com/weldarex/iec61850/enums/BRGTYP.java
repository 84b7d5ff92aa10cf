/*
 * Maps eight bearing types to codes 0 to 7 and converts in both directions. Every code equals its
 * position, so swigToEnum resolves each valid code by its index check alone.
 */
package com.weldarex.iec61850.enums;

public enum BRGTYP {
  General(0),
  Generatorthrust(1),
  Generatorguide(2),
  Turbinethrust(3),
  Turbineguide(4),
  Combinedguideandthrust(5),
  Gearbox(6),
  Clutch(7);

  public final int swigValue() {
    return swigValue;
  }

  public static BRGTYP swigToEnum(int swigValue) {
    BRGTYP[] swigValues = BRGTYP.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (BRGTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Thrown for negative codes or codes of 8 and above, after the loop scans all eight constants
    // without a match.
    throw new IllegalArgumentException("No enum " + BRGTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private BRGTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private BRGTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private BRGTYP(BRGTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
