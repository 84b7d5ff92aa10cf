/*
 * Maps two integer codes used by native code to Java constants: operateonce is 0 and operatemany
 * is 1.
 */
package com.weldarex.iec61850;

public enum SBOClass {
  operateonce(0),
  operatemany(1);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the constant at index swigValue first, so 1 gives operatemany directly, then scans all
   * constants, and throws IllegalArgumentException when none matches.
   */
  public static SBOClass swigToEnum(int swigValue) {
    SBOClass[] swigValues = SBOClass.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SBOClass swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SBOClass.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private SBOClass() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private SBOClass(int swigValue) {
    this.swigValue = swigValue;
    // Keeps the counter one past this value, so any later constant built with the no-arg
    // constructor continues the numbering.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private SBOClass(SBOClass swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * A separate holder class, because enum constructors cannot read the enum's own non-constant
   * static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
