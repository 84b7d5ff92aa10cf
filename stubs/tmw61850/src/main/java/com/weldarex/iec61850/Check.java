// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** The Check attribute of a control request. */
public enum Check {
  nocheck(0), synchrocheck(1), interlockingcheck(2), both(3);

  private final int swigValue;

  Check(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static Check swigToEnum(int swigValue) {
    for (Check c : values()) {
      if (c.swigValue == swigValue) return c;
    }
    throw new IllegalArgumentException("No enum " + Check.class + " with value " + swigValue);
  }
}
