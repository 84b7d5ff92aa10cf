/*
 * Maps each constant to a fixed integer code and back. None of the constants pass a value, so the
 * no-argument constructor numbers them in declaration order from 0, giving Endednormally 0 through
 * Unknowncauses 16.
 */
package com.weldarex.iec61850.enums;

public enum SPTMSG {
  Endednormally,
  Endedwithovershoot,
  Cancelledmeasurementwasdeviating,
  Cancelledlossofcommunicationwithdispatchcenter,
  Cancelledlossofcommunicationwithlocalareanetwork,
  Cancelledlossofcommunicationwiththelocalinterface,
  Cancelledtimeout,
  Cancelledvoluntarily,
  Cancellednoisyenvironments,
  Cancelledmaterialfailure,
  Cancellednewsetpointrequest,
  Cancelledimproperenvironmentblockage,
  Cancelledstabilitytimewasreached,
  Cancelledimmobilisationtimewasreached,
  Cancelledequipmentwasinthewrongmode,
  Unknowncause,
  Unknowncauses;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Looks a code up in two steps. It first tries the code as an array index and accepts that slot
   * only if its stored value matches; otherwise it scans every constant. Here codes 0 to 16 all
   * hit the index shortcut, while 17 or -1 reach the throw.
   */
  public static SPTMSG swigToEnum(int swigValue) {
    SPTMSG[] swigValues = SPTMSG.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SPTMSG swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SPTMSG.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private SPTMSG() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private SPTMSG(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private SPTMSG(SPTMSG swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
