/*
 * Codes its four constants starting with LoadBreak at 1, with the rest taking 2, 3 and 4 from the
 * counter, and converts codes back into constants.
 */
package com.weldarex.iec61850.enums;

public enum SWTYP_0 {
  LoadBreak(1),
  Disconnector,
  EarthingSwitch,
  HighSpeedEarthingSwitch;

  public final int swigValue() {
    return swigValue;
  }

  public static SWTYP_0 swigToEnum(int swigValue) {
    SWTYP_0[] swigValues = SWTYP_0.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SWTYP_0 swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SWTYP_0.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private SWTYP_0() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private SWTYP_0(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private SWTYP_0(SWTYP_0 swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Enum constructors may not read the enum's own non-constant static fields, so the running
   * counter shared by the constructors lives in this nested holder class instead.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
