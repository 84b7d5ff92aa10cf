package com.weldarex.iec61850.enums;

/**
 * Maps seven line and bus state combinations to the ints 1 to 7; swigValue() yields a constant's
 * int, and swigToEnum resolves an int back to its constant, throwing IllegalArgumentException for
 * ints outside 1 to 7.
 */
public enum LIVDEAMOD {
  DeadLineDeadBus(1),
  LiveLineDeadBus(2),
  DeadLineLiveBus(3),
  DeadLineDeadBusORLiveLineDeadBus(4),
  DeadLineDeadBusORDeadLineLiveBus(5),
  LiveLineDeadBusORDeadLineLiveBus(6),
  DeadLineDeadBusORLiveLineDeadBusORDeadLineLiveBus(7);

  public final int swigValue() {
    return swigValue;
  }

  public static LIVDEAMOD swigToEnum(int swigValue) {
    LIVDEAMOD[] swigValues = LIVDEAMOD.class.getEnumConstants();
    // Index v holds value v+1 here, so the check fails and the loop resolves every valid int; for
    // example, 7 fails the bound of 7, and the loop returns
    // DeadLineDeadBusORLiveLineDeadBusORDeadLineLiveBus.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LIVDEAMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LIVDEAMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private LIVDEAMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private LIVDEAMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private LIVDEAMOD(LIVDEAMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    /**
     * Written by the constructors; kept nested because enum constructors cannot use the enum's
     * static fields.
     */
    private static int next = 0;
  }
}
