/*
 * Converts between voltage regulation type constants and their integer codes in both directions,
 * throwing IllegalArgumentException for a code no constant holds.
 */
package com.weldarex.iec61850.enums;

public enum VREGTYP {
  Notapplicable(0),
  Regulatedoutputfixedvoltage(1),
  Regulatedoutputvariablevoltage(2),
  Filteredoutputloaddependent(3),
  Unregulatedandunfiltered(4),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static VREGTYP swigToEnum(int swigValue) {
    VREGTYP[] swigValues = VREGTYP.class.getEnumConstants();
    // Codes 0 to 4 equal their ordinals and hit directly; 99 exceeds the array length of 6 and is
    // found by the scan, while 5 indexes Other, fails the check and ends in the throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (VREGTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + VREGTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private VREGTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private VREGTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private VREGTYP(VREGTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
