/*
 * Maps integer codes of a unit operating state to enum constants and back: swigValue returns a
 * constant's code, and swigToEnum finds the constant holding a code or throws.
 */
package com.weldarex.iec61850.enums;

public enum UNTOPST {
  Blockedfromoperationdisabled(1),
  Stoppedneedscontrolsequencetostart(2),
  Startingstartupinprogress(3),
  Generatorenergised(4),
  Synchronisednormalconditions(5),
  Stoppingshutdowninprogress(6),
  Creepingslowmovement(7),
  Standbystoppedbutreadyforstart(8);

  public final int swigValue() {
    return swigValue;
  }

  public static UNTOPST swigToEnum(int swigValue) {
    UNTOPST[] swigValues = UNTOPST.class.getEnumConstants();
    // Codes run 1 to 8 while ordinals run 0 to 7, so this index shortcut never matches here;
    // swigToEnum(5) reaches Stoppingshutdowninprogress(6), fails the check and falls to the scan
    // below.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (UNTOPST swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + UNTOPST.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private UNTOPST() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private UNTOPST(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private UNTOPST(UNTOPST swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
