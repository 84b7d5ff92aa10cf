// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Control model of a controllable data object. */
public enum CtlModel {
  statusonly(0), directwithnormalsecurity(1), sbowithnormalsecurity(2),
  directwithenhancedsecurity(3), sbowithenhancedsecurity(4);

  private final int swigValue;

  CtlModel(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }
}
