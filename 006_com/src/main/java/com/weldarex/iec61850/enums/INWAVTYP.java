/*
 * Ties seven filter-type constants to the ints 0 to 5 and 99, with swigValue() giving the int and
 * swigToEnum giving back the constant.
 */
package com.weldarex.iec61850.enums;

public enum INWAVTYP {
  Notapplicable(0),
  None(1),
  EMIfilter(2),
  Linefilter(3),
  EMILinefilter(4),
  Unifiedpowerfactor(5),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static INWAVTYP swigToEnum(int swigValue) {
    INWAVTYP[] swigValues = INWAVTYP.class.getEnumConstants();
    // Values 0 to 5 match their indices, so 4 returns EMILinefilter directly; 99 is past the
    // 7-entry array, so the loop finds Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (INWAVTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Any other int, such as 6 or -1, ends here.
    throw new IllegalArgumentException("No enum " + INWAVTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private INWAVTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private INWAVTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private INWAVTYP(INWAVTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Kept in a nested class because enum constructors cannot touch the enum's static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
