/*
 * Codes five constants 0 to 4 by declaration order plus Other as 99, and turns codes back into
 * constants.
 */
package com.weldarex.iec61850.enums;

public enum TYPFUS {
  Notapplicable,
  Timedelayfuseslowblowexplosionfuse,
  Timedelayfusefastblowexplosionfuse,
  Fastactingcurrentlimitingfuse,
  Veryfastacting,
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static TYPFUS swigToEnum(int swigValue) {
    TYPFUS[] swigValues = TYPFUS.class.getEnumConstants();
    // The bounds test runs before indexing, so -1 never causes an array index exception. It falls
    // to the scan, finds nothing and raises IllegalArgumentException, while 99 also skips the
    // index and is found by the scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TYPFUS swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TYPFUS.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TYPFUS() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TYPFUS(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TYPFUS(TYPFUS swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
