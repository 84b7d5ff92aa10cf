/*
 * Maps battery kinds to codes 0 to 10 and Other to 99, converting each way through swigValue() and
 * swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum BATTYP {
  Notapplicable(0),
  LeadAcid(1),
  NickelMetalHydrateNiMH(2),
  NickelCadmiumNiCad(3),
  Lithium(4),
  CarbonZinc(5),
  ZincChloride(6),
  Alkaline(7),
  RechargeableAlkaline(8),
  SodiumsulphurNaS(9),
  Flow(10),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Codes 0 to 10 equal their positions and are found by direct index. Code 99 exceeds the bound
   * of the 12-element array, so Other comes from the loop.
   */
  public static BATTYP swigToEnum(int swigValue) {
    BATTYP[] swigValues = BATTYP.class.getEnumConstants();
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
