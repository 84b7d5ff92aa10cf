/*
 * OrCat maps the native integer codes 0 to 8 to named constants in both directions. Each
 * constant's code equals its ordinal, so swigToEnum takes the direct index path for every code
 * from 0 to 8 and throws IllegalArgumentException for any other value.
 */
package com.weldarex.iec61850;

public enum OrCat {
  notsupported(0),
  baycontrol(1),
  stationcontrol(2),
  remotecontrol(3),
  automaticbay(4),
  automaticstation(5),
  automaticremote(6),
  maintenance(7),
  process(8);

  public final int swigValue() {
    return swigValue;
  }

  public static OrCat swigToEnum(int swigValue) {
    OrCat[] swigValues = OrCat.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (OrCat swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + OrCat.class + " with value " + swigValue);
  }

  private OrCat() {
    this.swigValue = SwigNext.next++;
  }

  private OrCat(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private OrCat(OrCat swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
