/*
 * Maps each process type to a fixed integer code and back, with swigToEnum trying an index fast
 * path before a linear scan.
 */
package com.weldarex.iec61850.enums;

public enum PROCTYP {
  Notapplicable(0),
  Steamreforming(1),
  Partialoxidation(2),
  Autothermalreforming(3),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static PROCTYP swigToEnum(int swigValue) {
    PROCTYP[] swigValues = PROCTYP.class.getEnumConstants();
    // Codes 0 to 3 sit at their own index and return here. Code 99 fails the length bound of 5 and
    // falls to the scan. Code 4 finds Other (99) at index 4, fails the check, and throws below.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (PROCTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + PROCTYP.class + " with value " + swigValue);
  }

  private PROCTYP() {
    this.swigValue = SwigNext.next++;
  }

  private PROCTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private PROCTYP(PROCTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
