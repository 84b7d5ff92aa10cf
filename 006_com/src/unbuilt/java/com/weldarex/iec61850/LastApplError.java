/*
 * Lists application error codes whose int values come from a shared counter, so the constants get
 * 0 to 3 in declaration order. swigToEnum maps an int back to its constant by index lookup, then
 * by a linear scan, and throws IllegalArgumentException when nothing matches; for example, 7
 * throws.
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
    LastApplError[] swigValues = LastApplError.class.getEnumConstants();
    // Fast path: the value is tried as an array index and used only if that constant's code
    // matches.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LastApplError swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LastApplError.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private LastApplError() {
    // Takes the next code and advances the counter, so NoError gets 0 and OperatorTestFailed 3.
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

  /**
   * The counter sits in a nested class because enum constructors cannot read the enum's own
   * non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
