/*
 * Ties six isolation-type constants to the ints 0 to 4 and 99; swigValue() reads the int, and
 * swigToEnum finds the constant for an int or throws IllegalArgumentException.
 */
package com.weldarex.iec61850.enums;

public enum ISOTYP {
  Notapplicable(0),
  Powerfrequencytransformerisolated(1),
  Hifrequencytransformerisolated(2),
  Nonisolatedgrounded(3),
  NonisolatedisolatedDCsource(4),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static ISOTYP swigToEnum(int swigValue) {
    ISOTYP[] swigValues = ISOTYP.class.getEnumConstants();
    // An index lookup guarded by a value check: 3 gives Nonisolatedgrounded straight away, while
    // 99 is beyond the length 6 and is found by the loop as Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ISOTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ISOTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ISOTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ISOTYP(int swigValue) {
    this.swigValue = swigValue;
    // Keeps the counter one past the last value, 100 after Other.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ISOTYP(ISOTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
