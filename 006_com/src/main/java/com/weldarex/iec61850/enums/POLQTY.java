package com.weldarex.iec61850.enums;

/**
 * Ties four polarizing-quantity constants to the ints 1 to 4; swigValue() returns the int, and
 * swigToEnum finds the constant for an int or throws IllegalArgumentException.
 */
public enum POLQTY {
  None(1),
  ZeroSequenceCurrent(2),
  ZeroSequenceVoltage(3),
  NegativeSequenceVoltage(4);

  public final int swigValue() {
    return swigValue;
  }

  public static POLQTY swigToEnum(int swigValue) {
    POLQTY[] swigValues = POLQTY.class.getEnumConstants();
    // Index v holds value v+1, so this check never succeeds; 3 reaches the loop, which returns
    // ZeroSequenceVoltage.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (POLQTY swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // 0 or 5 ends here, with the class and int in the message.
    throw new IllegalArgumentException("No enum " + POLQTY.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private POLQTY() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private POLQTY(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private POLQTY(POLQTY swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
