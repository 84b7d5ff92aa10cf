// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Originator category of a control request. */
public enum OrCat {
  notsupported(0), baycontrol(1), stationcontrol(2), remotecontrol(3), automaticbay(4),
  automaticstation(5), automaticremote(6), maintenance(7), process(8);

  private final int swigValue;

  OrCat(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static OrCat swigToEnum(int swigValue) {
    for (OrCat c : values()) {
      if (c.swigValue == swigValue) return c;
    }
    throw new IllegalArgumentException("No enum " + OrCat.class + " with value " + swigValue);
  }
}
