/*
 * Maps four edge-mode constants to the ints 1 to 4; swigValue() reads the int, and swigToEnum
 * looks an int up and throws when none matches.
 */
package com.weldarex.iec61850.enums;

public enum LEVMOD {
  PositiveorRising(1),
  NegativeorFalling(2),
  Both(3),
  Other(4);

  public final int swigValue() {
    return swigValue;
  }

  public static LEVMOD swigToEnum(int swigValue) {
    LEVMOD[] swigValues = LEVMOD.class.getEnumConstants();
    // With 1-based values, index v holds v+1, so this never hits: 1 reaches the loop and returns
    // PositiveorRising, and 4 fails the bound of 4.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LEVMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // 0 lands here, because no constant carries it.
    throw new IllegalArgumentException("No enum " + LEVMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private LEVMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private LEVMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private LEVMOD(LEVMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Fixed per constant; swigToEnum compares against it.
   */
  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
