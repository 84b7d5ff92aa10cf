/*
 * Assigns its six constants the codes 0 to 5 in declaration order, from Notapplicable to
 * HoldLocal, and turns codes back into constants.
 */
package com.weldarex.iec61850.enums;

public enum TAGTYPE {
  Notapplicable,
  Outofservice,
  Holddonotoperate,
  Localoperationselected,
  OutLocal,
  HoldLocal;

  public final int swigValue() {
    return swigValue;
  }

  public static TAGTYPE swigToEnum(int swigValue) {
    TAGTYPE[] swigValues = TAGTYPE.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TAGTYPE swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TAGTYPE.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TAGTYPE() {
    // Each argumentless constant takes the counter's current value and then advances it, so
    // declaration order fixes the code. Reordering or inserting constants shifts every later code.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TAGTYPE(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TAGTYPE(TAGTYPE swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
