/*
 * Wraps a native node, reached through ReportControl.GetRptEnabled or created directly, that
 * exposes its node type and a maximum value as a long.
 */
package com.weldarex.iec61850;

public class RptEnabled extends Node {
  private transient long swigCPtr;

  protected RptEnabled(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.RptEnabled_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(RptEnabled obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_RptEnabled(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public RptEnabled() {
    // Creates a new native object owned by this wrapper, unlike the non-owning instance that
    // ReportControl.GetRptEnabled returns.
    this(TMW61850NativeJNI.new_RptEnabled(), true);
  }

  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.RptEnabled_GetNodeType(swigCPtr, this));
  }

  public long GetMax() {
    return TMW61850NativeJNI.RptEnabled_GetMax(swigCPtr, this);
  }

}
