/*
 * Maps seven calculation methods to codes 1 to 7, converting with swigValue() and swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum CALCMTHD {
  PRES(1),
  MIN(2),
  MAX(3),
  TOTMIN(4),
  TOTMAX(5),
  AVG(6),
  SDV(7);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * The codes are offset by one. swigToEnum(6) looks at index 6, finds SDV with code 7, and falls
   * to the loop, which returns AVG. Code 7 fails the bound check, so SDV also comes from the loop.
   */
  public static CALCMTHD swigToEnum(int swigValue) {
    CALCMTHD[] swigValues = CALCMTHD.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CALCMTHD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CALCMTHD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CALCMTHD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CALCMTHD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CALCMTHD(CALCMTHD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
