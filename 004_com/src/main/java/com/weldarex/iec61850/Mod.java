/*
 * Maps the operating modes to integer codes 1 to 5, and swigToEnum turns a native code back into a
 * constant.
 */
package com.weldarex.iec61850;

/**
 * Operating modes.
 */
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
    // The fast path treats the code as an array index, which misses here because codes start at 1.
    // For example, code 3 finds testblocked at index 3, so the loop returns test; code 0 finds no
    // match and throws.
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
    // The next implicit code would be this code plus one.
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
