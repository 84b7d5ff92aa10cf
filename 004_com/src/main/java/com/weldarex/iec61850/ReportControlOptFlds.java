/*
 * Wraps a native set of optional-field flags for a report control, with one boolean include switch
 * per field, each read by a Get and changed by a void Set, plus Clear and a string rendering.
 * Instances own their native object and are either fresh or copied from another set, and they
 * reach ReportControl.GetOptFlds and SetOptFlds by native pointer. It has no superclass, so
 * delete() frees only its own native object.
 */
package com.weldarex.iec61850;

public class ReportControlOptFlds {
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object; delete() clears it before the native
   * delete, so that delete runs at most once.
   */
  protected transient boolean swigCMemOwn;

  protected ReportControlOptFlds(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ReportControlOptFlds obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: once swigCPtr is 0, a second call such as the one from finalize
   * does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ReportControlOptFlds(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * One-element out array for native code to fill; the String that AsStringEx also returns is
   * ignored, and ret[0] is returned even if it is null.
   */
  public String AsString() {
    String ret[] = new String[1];
    AsStringEx(ret);
    return ret[0];
  }

  public ReportControlOptFlds() {
    // Allocates a new native flag set owned by this wrapper.
    this(TMW61850NativeJNI.new_ReportControlOptFlds__SWIG_0(), true);
  }

  public ReportControlOptFlds(ReportControlOptFlds that) {
    // Native code makes the copy from that's pointer; a null argument passes pointer 0.
    this(TMW61850NativeJNI.new_ReportControlOptFlds__SWIG_1(ReportControlOptFlds.getCPtr(that), that), true);
  }

  public void Clear() {
    TMW61850NativeJNI.ReportControlOptFlds_Clear(swigCPtr, this);
  }

  public boolean GetIncludeSequenceNumber() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeSequenceNumber(swigCPtr, this);
  }

  /**
   * This setter and all the others here return void, so unlike ReportControl's setters there is no
   * success result to check.
   */
  public void SetIncludeSequenceNumber(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeSequenceNumber(swigCPtr, this, include);
  }

  public boolean GetIncludeTimeStamp() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeTimeStamp(swigCPtr, this);
  }

  public void SetIncludeTimeStamp(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeTimeStamp(swigCPtr, this, include);
  }

  public boolean GetIncludeDataSetName() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeDataSetName(swigCPtr, this);
  }

  public void SetIncludeDataSetName(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeDataSetName(swigCPtr, this, include);
  }

  public boolean GetIncludeReasonCode() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeReasonCode(swigCPtr, this);
  }

  public void SetIncludeReasonCode(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeReasonCode(swigCPtr, this, include);
  }

  public boolean GetIncludeDataReference() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeDataReference(swigCPtr, this);
  }

  public void SetIncludeDataReference(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeDataReference(swigCPtr, this, include);
  }

  public boolean GetIncludeEntryID() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeEntryID(swigCPtr, this);
  }

  public void SetIncludeEntryID(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeEntryID(swigCPtr, this, include);
  }

  public boolean GetIncludeConfigRev() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeConfigRev(swigCPtr, this);
  }

  public void SetIncludeConfigRev(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeConfigRev(swigCPtr, this, include);
  }

  public boolean GetIncludeBufferOverflow() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeBufferOverflow(swigCPtr, this);
  }

  public void SetIncludeBufferOverflow(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeBufferOverflow(swigCPtr, this, include);
  }

  public boolean GetIncludeSegmentation() {
    return TMW61850NativeJNI.ReportControlOptFlds_GetIncludeSegmentation(swigCPtr, this);
  }

  public void SetIncludeSegmentation(boolean include) {
    TMW61850NativeJNI.ReportControlOptFlds_SetIncludeSegmentation(swigCPtr, this, include);
  }

  /**
   * Passes optFldsString for native code to fill and also returns the native String result;
   * AsString reads only the array slot.
   */
  private String AsStringEx(String[] optFldsString) {
    return TMW61850NativeJNI.ReportControlOptFlds_AsStringEx(swigCPtr, this, optFldsString);
  }

}
