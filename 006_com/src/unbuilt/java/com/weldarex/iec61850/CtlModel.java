/*
 * Enumerates the control models a control point can have, each tied to an integer for native
 * calls; all six constants use the no-argument constructor, so statusonly is 0 and notaControl is
 * 5.
 */
package com.weldarex.iec61850;

public enum CtlModel {
  statusonly,
  directwithnormalsecurity,
  sbowithnormalsecurity,
  directwithenhancedsecurity,
  sbowithenhancedsecurity,
  notaControl;

  public final int swigValue() {
    return swigValue;
  }

  public static CtlModel swigToEnum(int swigValue) {
    CtlModel[] swigValues = CtlModel.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CtlModel swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Any integer outside 0 to 5, such as 6, matches no constant by index or by scan and ends
    // here.
    throw new IllegalArgumentException("No enum " + CtlModel.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CtlModel() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CtlModel(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CtlModel(CtlModel swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
