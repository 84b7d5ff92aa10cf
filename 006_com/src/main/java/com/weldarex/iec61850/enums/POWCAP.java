package com.weldarex.iec61850.enums;

/**
 * Maps four switching-capability constants to the ints 1 to 4; swigValue() gives the int, and
 * swigToEnum resolves an int to its constant or throws.
 */
public enum POWCAP {
  None(1),
  Close(2),
  Open(3),
  CloseandOpen(4);

  public final int swigValue() {
    return swigValue;
  }

  public static POWCAP swigToEnum(int swigValue) {
    POWCAP[] swigValues = POWCAP.class.getEnumConstants();
    // Value v sits at index v-1, so the loop does the matching: 4 fails the bound of 4 and is
    // found as CloseandOpen.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (POWCAP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Ints outside 1 to 4, such as 0, reach this throw.
    throw new IllegalArgumentException("No enum " + POWCAP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private POWCAP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private POWCAP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private POWCAP(POWCAP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
