/*
 * Ties four fuel-type constants to the ints 0, 1, 2 and 99: swigValue() returns a constant's int,
 * and swigToEnum maps an int back to its constant.
 */
package com.weldarex.iec61850.enums;

public enum INFUELTYP {
  Notapplicable(0),
  Fossilfuel(1),
  A(2),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static INFUELTYP swigToEnum(int swigValue) {
    INFUELTYP[] swigValues = INFUELTYP.class.getEnumConstants();
    // The fast path works while a value equals its index, so 2 returns A at once; 99 fails the
    // bound of 4 and the loop finds Other, while 5 reaches the throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (INFUELTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + INFUELTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private INFUELTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private INFUELTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private INFUELTYP(INFUELTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    /**
     * Set by each constructor; after Other it holds 100.
     */
    private static int next = 0;
  }
}
