/*
 * Encodes stop, lower, higher and reserved as codes 0 to 3 by declaration order and decodes codes
 * back to these constants.
 */
package com.weldarex.iec61850.enums;

public enum TCMD {
  stop,
  lower,
  higher,
  reserved;

  public final int swigValue() {
    return swigValue;
  }

  public static TCMD swigToEnum(int swigValue) {
    TCMD[] swigValues = TCMD.class.getEnumConstants();
    // Because codes match positions here, 0 to 3 resolve by direct index. A code outside that
    // range, such as 4, passes through the scan without a match and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TCMD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TCMD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TCMD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TCMD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TCMD(TCMD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
