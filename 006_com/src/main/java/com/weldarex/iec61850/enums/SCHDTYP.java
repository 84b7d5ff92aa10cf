/*
 * Maps schedule types to the codes 0 to 12 plus 99 and back; swigToEnum tries the constant at the
 * code's index, then scans all constants, then throws IllegalArgumentException.
 */
package com.weldarex.iec61850.enums;

public enum SCHDTYP {
  Notapplicable(0),
  Energy(1),
  Regulating(2),
  Loadfollowing(3),
  Contingencyreservespinning(4),
  Contingencyreservesupplemental(5),
  Emergencyreserve(6),
  Emissionreserve(7),
  Frequencyresponse(8),
  Energybalancing(9),
  Reactivepower(10),
  Blackstart(11),
  Emergencyislanding(12),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static SCHDTYP swigToEnum(int swigValue) {
    SCHDTYP[] swigValues = SCHDTYP.class.getEnumConstants();
    // Thirteen constants sit at the index equal to their code, so 0 to 12 return here. Code 99 is
    // over the length of 14 and reaches the loop. Code 13 finds Other at index 13, mismatches, and
    // throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SCHDTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SCHDTYP.class + " with value " + swigValue);
  }

  private SCHDTYP() {
    this.swigValue = SwigNext.next++;
  }

  private SCHDTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SCHDTYP(SCHDTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
