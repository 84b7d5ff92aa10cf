package com.weldarex.iec61850;

/**
 * From 8.1.3.3.1 Control class model (IEC 61850)
 *
 * The following values specify the control use cases:
 *
 * status-only: Status information only (i.e., no control authority defined).
 *
 * direct-withnormal-security: Direct operate (i.e., without enhanced security, the control relation verifies only the selection).
 *
 * sbo-withnormal-security: Select before operate (i.e., without enhanced security, the control relation verifies only the selection).
 *
 * direct-with-enhanced-security: Direct operate (i.e., with enhanced security, the control relation verifies all steps of the control sequence).
 *
 * sbo-with-enhanced security: Select before operate (i.e., with enhanced security, the control relation verifies all steps of the control sequence.)
 */
public enum CtlModel {

  /**
   * Explicit values match the ordinals 0 to 5, so swigToEnum resolves by array index without
   * scanning. notaControl (5) lies outside the five use cases listed above.
   */
  statusonly(0),                     //!< statusonly
  directwithnormalsecurity(1),       //!< directwithnormalsecurity
  sbowithnormalsecurity(2),          //!< sbowithnormalsecurity
  directwithenhancedsecurity(3),     //!< directwithenhancedsecurity
  sbowithenhancedsecurity(4),        //!< sbowithenhancedsecurity
  notaControl(5),                    //!< notaControl
  ;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * A value outside 0 to 5 fails the index check, finds no match in the scan, and throws
   * IllegalArgumentException.
   */
  public static CtlModel swigToEnum(int swigValue) {
    CtlModel[] swigValues = CtlModel.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CtlModel swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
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
