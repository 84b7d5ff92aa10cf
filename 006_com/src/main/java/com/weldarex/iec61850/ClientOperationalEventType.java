/*
 * Defines the kinds of client operational event as an enum carrying int codes. Its only constant,
 * RefreshModel, takes code 0 from the SwigNext counter, and swigValue and swigToEnum convert
 * between constant and code by the same counter and lookup scheme as ClientMMSErrorCode.
 */
package com.weldarex.iec61850;

public enum ClientOperationalEventType {
  RefreshModel;

  public final int swigValue() {
    return swigValue;
  }

  public static ClientOperationalEventType swigToEnum(int swigValue) {
    ClientOperationalEventType[] swigValues = ClientOperationalEventType.class.getEnumConstants();
    // With one constant, only code 0 passes this check. Any other code, for example 1, also misses
    // the scan and throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ClientOperationalEventType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ClientOperationalEventType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ClientOperationalEventType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ClientOperationalEventType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ClientOperationalEventType(ClientOperationalEventType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
