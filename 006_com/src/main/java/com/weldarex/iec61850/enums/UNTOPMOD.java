/*
 * Binds Generatingmode, Synchronouscondensermode and Pumpingmode to explicit codes 1 to 3, letting
 * callers move between the constants and those codes.
 */
package com.weldarex.iec61850.enums;

public enum UNTOPMOD {
  Generatingmode(1),
  Synchronouscondensermode(2),
  Pumpingmode(3);

  public final int swigValue() {
    return swigValue;
  }

  public static UNTOPMOD swigToEnum(int swigValue) {
    UNTOPMOD[] swigValues = UNTOPMOD.class.getEnumConstants();
    // Code 3 fails the length check of 3, and 1 and 2 find their neighbour's code in that slot, so
    // the loop below resolves every valid code.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (UNTOPMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Thrown for any code other than 1 to 3, such as 0. The message names the enum class and the
    // rejected value.
    throw new IllegalArgumentException("No enum " + UNTOPMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private UNTOPMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private UNTOPMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private UNTOPMOD(UNTOPMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
