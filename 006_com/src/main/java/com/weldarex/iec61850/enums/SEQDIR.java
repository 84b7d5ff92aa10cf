/*
 * Maps the phase sequences ABC and CBA to the codes 0 and 1 and back.
 */
package com.weldarex.iec61850.enums;

public enum SEQDIR {
  ABC(0),
  CBA(1);

  public final int swigValue() {
    return swigValue;
  }

  public static SEQDIR swigToEnum(int swigValue) {
    SEQDIR[] swigValues = SEQDIR.class.getEnumConstants();
    // Both codes equal their index, so valid lookups return here. The comparison with the stored
    // code keeps the index path from returning a constant whose code differs.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SEQDIR swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Negative codes and codes of 2 or more reach this point.
    throw new IllegalArgumentException("No enum " + SEQDIR.class + " with value " + swigValue);
  }

  private SEQDIR() {
    this.swigValue = SwigNext.next++;
  }

  private SEQDIR(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SEQDIR(SEQDIR swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
