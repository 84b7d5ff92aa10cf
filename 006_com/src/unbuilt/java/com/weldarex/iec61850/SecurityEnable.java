/*
 * SecurityEnable gives its three constants no explicit values, so the no-argument constructor
 * numbers them from the shared counter: GSEsecNone is 0, GSEsecSignature is 1 and
 * GSEsecSignatureAndEncryption is 2. swigToEnum finds each one by direct index and throws for any
 * other code.
 */
package com.weldarex.iec61850;

public enum SecurityEnable {
  GSEsecNone,
  GSEsecSignature,
  GSEsecSignatureAndEncryption;

  public final int swigValue() {
    return swigValue;
  }

  public static SecurityEnable swigToEnum(int swigValue) {
    SecurityEnable[] swigValues = SecurityEnable.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SecurityEnable swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SecurityEnable.class + " with value " + swigValue);
  }

  /**
   * This constructor reads next and then increments it, so each constant without a value gets the
   * next integer in declaration order.
   */
  private SecurityEnable() {
    this.swigValue = SwigNext.next++;
  }

  private SecurityEnable(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SecurityEnable(SecurityEnable swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
