/*
 * Gives each constant an int code and finds the constant for a code, throwing when none matches.
 */
package com.weldarex.iec61850.enums;

public enum HEATSTOTYP {
  Notapplicable(0), Heatingwater(1), Latentheataccumulator(2), Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static HEATSTOTYP swigToEnum(int swigValue) {
    HEATSTOTYP[] swigValues = HEATSTOTYP.class.getEnumConstants();
    // swigToEnum(1) returns Heatingwater directly from index 1; swigToEnum(99) exceeds the four
    // entries and the scan returns Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (HEATSTOTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // A gap code such as 3 reads Other with code 99 at index 3, misses in the scan and ends here.
    throw new IllegalArgumentException("No enum " + HEATSTOTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private HEATSTOTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private HEATSTOTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private HEATSTOTYP(HEATSTOTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
