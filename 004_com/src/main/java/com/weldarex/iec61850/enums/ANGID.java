/*
 * Eleven constants carry codes 0 to 10 in declaration order, so swigToEnum resolves every valid
 * code by the index shortcut. Codes outside 0 to 10 go through the loop and then throw.
 */
package com.weldarex.iec61850.enums;

public enum ANGID {
  Va(0),
  Vb(1),
  Vc(2),
  Aa(3),
  Ab(4),
  Ac(5),
  Vab(6),
  Vbc(7),
  Vca(8),
  Vother(9),
  Aother(10);

  public final int swigValue() {
    return swigValue;
  }

  public static ANGID swigToEnum(int swigValue) {
    ANGID[] swigValues = ANGID.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ANGID swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ANGID.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ANGID() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Besides storing the code, this moves the shared counter past it, so a later constant declared
   * without an argument would take the next number.
   */
  @SuppressWarnings("unused")
  private ANGID(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ANGID(ANGID swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
