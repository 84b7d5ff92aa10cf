/*
 * Three constants, numbered 0, 1 and 2 in declaration order, converted to and from the integer
 * codes used by native code.
 */
package com.weldarex.iec61850;

public enum SecurityEnable {
  GSEsecNone,
  GSEsecSignature,
  GSEsecSignatureAndEncryption;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * The fast path indexes by the value, so 2 yields GSEsecSignatureAndEncryption; 3 fails the
   * range check, the scan finds nothing, and IllegalArgumentException is thrown.
   */
  public static SecurityEnable swigToEnum(int swigValue) {
    SecurityEnable[] swigValues = SecurityEnable.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SecurityEnable swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SecurityEnable.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private SecurityEnable() {
    // Every constant here uses this constructor, taking its value from the shared counter in
    // declaration order.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private SecurityEnable(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private SecurityEnable(SecurityEnable swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    /**
     * Starts at 0, so the first constant gets 0; it lives in a nested class because enum
     * constructors cannot read the enum's own static fields.
     */
    private static int next = 0;
  }
}
