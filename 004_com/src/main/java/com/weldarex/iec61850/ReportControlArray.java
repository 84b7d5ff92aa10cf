/*
 * Holds a native list of report controls behind a JNI pointer: makeNewReportControlArray creates
 * an owning instance, add appends by native pointer, and getAt returns a typed wrapper built from
 * a native element.
 */
package com.weldarex.iec61850;

public class ReportControlArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ReportControlArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ReportControlArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ReportControlArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.ReportControlArray_getSize(swigCPtr, this);
  }

  public static ReportControlArray makeNewReportControlArray() {
    long cPtr = TMW61850NativeJNI.ReportControlArray_makeNewReportControlArray();
    // Ownership is true, so delete() or finalize frees the native array; null when native creation
    // returns 0.
    return (cPtr == 0) ? null : new ReportControlArray(cPtr, true);
  }

  public void add(ReportControl ds) {
    TMW61850NativeJNI.ReportControlArray_add(swigCPtr, this, ReportControl.getCPtr(ds), ds);
  }

  public ReportControl getAt(int i) {
	  // CreateNodeType builds the wrapper, and the cast throws ClassCastException if that wrapper
	  // is not a ReportControl; the index is an int though getSize returns a long.
	  return (ReportControl) TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.ReportControlArray_getAt(swigCPtr, this, i));
  }

}
