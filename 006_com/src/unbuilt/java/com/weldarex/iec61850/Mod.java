/*
 * Maps mode codes 1 to 5 to constants given explicit values. Because codes start at 1, the index
 * fast path in swigToEnum never matches: swigToEnum(1) finds blocked (2) at index 1 and falls
 * through to the scan, which returns on.
 */
package com.weldarex.iec61850;

public enum Mod {
  on(1),
  blocked(2),
  test(3),
  testblocked(4),
  off(5);

  public final int swigValue() {
    return swigValue;
  }

  public static Mod swigToEnum(int swigValue) {
    Mod[] swigValues = Mod.class.getEnumConstants();
    // swigToEnum(5) fails the length test (5 is not below 5) and the scan returns off;
    // swigToEnum(0) finds on (1) at index 0, scans without a match, and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (Mod swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + Mod.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private Mod() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private Mod(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private Mod(Mod swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
