/*
 * Maps three control-mode constants to the ints 1, 2 and 3 and back: swigValue() gives a
 * constant's int, and swigToEnum turns an int into its constant or throws.
 */
package com.weldarex.iec61850.enums;

public enum HYDRCTLMOD {
  Offnojointcontrol(1),
  Upperwaterlevelsetpointcontrolmode(2),
  Totalflowsetpointcontrolmode(3);

  public final int swigValue() {
    return swigValue;
  }

  public static HYDRCTLMOD swigToEnum(int swigValue) {
    HYDRCTLMOD[] swigValues = HYDRCTLMOD.class.getEnumConstants();
    // Values start at 1, so index v holds value v+1 and this check never matches; swigToEnum(2)
    // falls through to the loop, which returns Upperwaterlevelsetpointcontrolmode.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (HYDRCTLMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + HYDRCTLMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private HYDRCTLMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private HYDRCTLMOD(int swigValue) {
    this.swigValue = swigValue;
    // The counter lives in SwigNext because an enum constructor may not read the enum's own static
    // fields.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private HYDRCTLMOD(HYDRCTLMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
