/*
 * Codes Notapplicable to Dualaxis as 0 to 3 by position and Other as 99, and maps codes back to
 * constants.
 */
package com.weldarex.iec61850.enums;

public enum TRKTYP {
  Notapplicable,
  Fixednotracking,
  Singleaxis,
  Dualaxis,
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static TRKTYP swigToEnum(int swigValue) {
    TRKTYP[] swigValues = TRKTYP.class.getEnumConstants();
    // Codes 0 to 3 resolve through the index shortcut. 99 exceeds the array length of 5, so Other
    // is found only by the scan, and codes such as 4 or 98 throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TRKTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TRKTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TRKTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TRKTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TRKTYP(TRKTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
