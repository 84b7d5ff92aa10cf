/*
 * Numbers its constants 0 to 4 in declaration order and gives Other the explicit code 99, offering
 * conversion between constants and codes in both directions.
 */
package com.weldarex.iec61850.enums;

public enum SWTYP {
  Notapplicable,
  FieldEffectTransistor,
  InsulatedGateBipolarTransistor,
  Thyristor,
  GateTurnOffThyristor,
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static SWTYP swigToEnum(int swigValue) {
    SWTYP[] swigValues = SWTYP.class.getEnumConstants();
    // Codes 0 to 4 equal each constant's position and return straight from the array. 99 is past
    // the length of 6, so only the scan below finds Other, and any other code throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SWTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SWTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private SWTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private SWTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private SWTYP(SWTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
