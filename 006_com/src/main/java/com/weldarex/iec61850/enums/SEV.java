/*
 * Maps five severity levels to the codes 0 to 4 and back; each code equals its index, so
 * swigToEnum returns every valid code from the index path.
 */
package com.weldarex.iec61850.enums;

public enum SEV {
  unknown(0),
  critical(1),
  major(2),
  minor(3),
  warning(4);

  public final int swigValue() {
    return swigValue;
  }

  public static SEV swigToEnum(int swigValue) {
    SEV[] swigValues = SEV.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SEV swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // The message is built from the Class object's text, for example "No enum class
    // com.weldarex.iec61850.enums.SEV with value 5".
    throw new IllegalArgumentException("No enum " + SEV.class + " with value " + swigValue);
  }

  private SEV() {
    this.swigValue = SwigNext.next++;
  }

  private SEV(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SEV(SEV swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
