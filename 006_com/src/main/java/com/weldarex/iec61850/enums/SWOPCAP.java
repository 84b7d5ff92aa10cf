/*
 * Holds four constants whose codes start at None's explicit 1 and continue from the shared
 * counter, so Open is 2, Close 3 and OpenandClose 4; the lookup maps a code back to its constant.
 */
package com.weldarex.iec61850.enums;

public enum SWOPCAP {
  None(1),
  Open,
  Close,
  OpenandClose;

  public final int swigValue() {
    return swigValue;
  }

  public static SWOPCAP swigToEnum(int swigValue) {
    SWOPCAP[] swigValues = SWOPCAP.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SWOPCAP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SWOPCAP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private SWOPCAP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private SWOPCAP(int swigValue) {
    this.swigValue = swigValue;
    // Sets the counter to one past the explicit code, which is how the argumentless constants
    // after None continue from 2.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private SWOPCAP(SWOPCAP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
