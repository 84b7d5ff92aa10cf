/*
 * Gives Notapplicable through Plant the codes 0 to 5 in order and Other the code 99, converting in
 * both directions.
 */
package com.weldarex.iec61850.enums;

public enum TYP {
  Notapplicable,
  Array,
  Subarray,
  String,
  Module,
  Plant,
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static TYP swigToEnum(int swigValue) {
    TYP[] swigValues = TYP.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TYP(TYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Fixed for each constant when the enum class initializes, for example Module holds 4. This is
   * the value returned by swigValue() and matched by swigToEnum.
   */
  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
