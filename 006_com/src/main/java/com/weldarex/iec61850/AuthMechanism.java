/*
 * Pairs each authentication choice with an explicit int code (None 0, MMS_Auth_Weak 1, Strong 2)
 * and converts in both directions through swigValue() and swigToEnum.
 */
package com.weldarex.iec61850;

public enum AuthMechanism {
  None(0),
  
  MMS_Auth_Weak(1),
  
  Strong(2);

  public final int swigValue() {
    return swigValue;
  }

  public static AuthMechanism swigToEnum(int swigValue) {
    AuthMechanism[] swigValues = AuthMechanism.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (AuthMechanism swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Reached for any code outside 0 to 2, such as 3 or -1, because no constant holds it.
    throw new IllegalArgumentException("No enum " + AuthMechanism.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private AuthMechanism() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private AuthMechanism(int swigValue) {
    this.swigValue = swigValue;
    // Sets the counter one past this code, so a later constant declared without a value would take
    // the next number.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private AuthMechanism(AuthMechanism swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
