/*
 * Battery-type constants with native integers, looked up with swigToEnum and converted back with
 * swigValue().
 */
package com.weldarex.iec61850.enums;

/** Contains values from "battyp". Battery types. */
public enum BATTYP {
  Notapplicable (0),
  LeadAcid (1),
  NickelMetalHydrateNiMH (2),
  NickelCadmiumNiCad (3),
  Lithium (4),
  CarbonZinc (5),
  ZincChloride (6),
  Alkaline (7),
  RechargeableAlkaline (8),
  SodiumsulphurNaS (9),
  Flow (10),
  /**
   * Jumps from 10 to 99, so values 11 to 98 have no constant.
   */
  Other (99);

  public final int swigValue() {
    return swigValue;
  }

  public static BATTYP swigToEnum(int swigValue) {
    BATTYP[] swigValues = BATTYP.class.getEnumConstants();
    // Values 0 to 10 match their indices and return at once, while 99 fails the bound of 12 and
    // scans to Other. A value of 11 passes the bound, finds Other at index 11, scans without a
    // match and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (BATTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + BATTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private BATTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private BATTYP(int swigValue) {
    this.swigValue = swigValue;
    // Moves the shared counter past this value, even though every constant here gives its own
    // number.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private BATTYP(BATTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
