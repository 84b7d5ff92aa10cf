/*
 * Ties six material constants to the ints 0 to 4 and 99; swigValue() yields the int, and
 * swigToEnum finds the constant for an int, or throws when none has it.
 */
package com.weldarex.iec61850.enums;

public enum MATTYP {
  Notapplicable(0),
  Air(1),
  Water(2),
  Steam(3),
  Oil(4),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static MATTYP swigToEnum(int swigValue) {
    MATTYP[] swigValues = MATTYP.class.getEnumConstants();
    // Values 0 to 4 match their indices, so 2 returns Water at once; 99 fails the bound of 6 and
    // the loop returns Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (MATTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Ints such as 5 or 98 end here.
    throw new IllegalArgumentException("No enum " + MATTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private MATTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private MATTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private MATTYP(MATTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
