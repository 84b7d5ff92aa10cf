/*
 * Maps native integer codes 0 to 8 to named constants and back: swigToEnum decodes an int received
 * from native calls, and swigValue encodes one for them.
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

  /**
   * Here the codes equal the ordinals, so any value from 0 to 8 returns from the array lookup (for
   * example, 3 gives remotecontrol). A value such as 9 or -1 falls through the scan and throws
   * IllegalArgumentException.
   */
  public static OrCat swigToEnum(int swigValue) {
    OrCat[] swigValues = OrCat.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (OrCat swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + OrCat.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private OrCat() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private OrCat(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private OrCat(OrCat swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * The counter lives in a nested class because enum constructors cannot touch the enum's own
   * non-constant statics. The int constructor keeps it one past the last explicit code.
   */
  private static class SwigNext {
    private static int next = 0;
  }
  private final int swigValue;
}
