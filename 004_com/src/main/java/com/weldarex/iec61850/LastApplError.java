/*
 * Lists the application error codes exchanged with native code as int values, converting both ways
 * through swigValue and swigToEnum.
 */
package com.weldarex.iec61850;

public enum LastApplError {
  NoError,
  Unknown,
  TimeoutTestFailed,
  OperatorTestFailed;

  public final int swigValue() {
    return swigValue;
  }

  public static LastApplError swigToEnum(int swigValue) {
    // Tries the constant at index swigValue first, then scans all constants. With the implicit
    // numbering 0 to 3, swigToEnum(2) returns TimeoutTestFailed from the fast path, while 7 fails
    // both checks and throws.
    LastApplError[] swigValues = LastApplError.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LastApplError swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LastApplError.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private LastApplError() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private LastApplError(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private LastApplError(LastApplError swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    /**
     * This counter sits in a nested class because enum constructors may not read the enum's own
     * static fields. Each no-argument constant takes the next value.
     */
    private static int next = 0;
  }
}
