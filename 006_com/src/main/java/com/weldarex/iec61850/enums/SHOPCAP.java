/*
 * Maps four capabilities to the codes 1 to 4 and back via swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum SHOPCAP {
  None(1),
  Open(2),
  Close(3),
  OpenandClose(4);

  public final int swigValue() {
    return swigValue;
  }

  public static SHOPCAP swigToEnum(int swigValue) {
    SHOPCAP[] swigValues = SHOPCAP.class.getEnumConstants();
    // Codes run one above their index, so this never matches and every lookup goes to the loop; 0
    // and 5 throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SHOPCAP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SHOPCAP.class + " with value " + swigValue);
  }

  private SHOPCAP() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Stores the code and sets the shared counter to one past it, which is 5 after OpenandClose(4).
   */
  private SHOPCAP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SHOPCAP(SHOPCAP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
