/*
 * SBOClass maps the native codes 0 and 1 to operateonce and operatemany in both directions. Since
 * each code equals its ordinal, swigToEnum returns through its direct index check for both codes
 * and throws IllegalArgumentException for any other integer.
 */
package com.weldarex.iec61850;

public enum SBOClass {
  operateonce(0),
  operatemany(1);

  public final int swigValue() {
    return swigValue;
  }

  public static SBOClass swigToEnum(int swigValue) {
    SBOClass[] swigValues = SBOClass.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SBOClass swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SBOClass.class + " with value " + swigValue);
  }

  private SBOClass() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * It also sets the shared counter to the value plus one, so a constant declared without a value
   * would be numbered after it.
   */
  private SBOClass(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SBOClass(SBOClass swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
