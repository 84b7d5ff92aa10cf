/*
 * Gives fifteen constants the codes 1 to 15: IP sets 1 explicitly and the rest count on in order
 * through VLANID. It also resolves a code back to its constant.
 */
package com.weldarex.iec61850.enums;

public enum TPTYPE {
  IP(1),
  IPSUBNET,
  IPGATEWAY,
  OSINSAP,
  OSITSEL,
  OSISSEL,
  OSIPSEL,
  OSIAPTitle,
  OSIAPInvoke,
  OSIAEQualifier,
  OSIAEInvoke,
  MACAddress,
  APPID,
  VLANPRIORITY,
  VLANID;

  public final int swigValue() {
    return swigValue;
  }

  public static TPTYPE swigToEnum(int swigValue) {
    TPTYPE[] swigValues = TPTYPE.class.getEnumConstants();
    // No code equals its index, so every lookup walks the array and cost grows with the code. 1
    // finds IPSUBNET's 2 at slot 1 before the scan reaches IP, and 15 fails the length check.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TPTYPE swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TPTYPE.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TPTYPE() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TPTYPE(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TPTYPE(TPTYPE swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
