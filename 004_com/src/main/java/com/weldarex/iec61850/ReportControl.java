/*
 * Wraps a native report control object through the JNI bridge, with per-attribute accessors that
 * each pass the stored native pointer and this wrapper to a static native method. Most attributes
 * come in threes: a Get, a Set that returns a boolean, and a Write...ToServer whose integer result
 * is mapped to a ClientMMSErrorCode, so setting a value and writing it are separate calls. The
 * native address is kept here and, upcast, in DataSetControl, and delete() releases this level
 * before handing off to the superclass. Getters that return objects wrap native pointers without
 * taking ownership.
 */
package com.weldarex.iec61850;

public class ReportControl extends DataSetControl {
  /**
   * Native address of this object seen as a ReportControl; it is 0 after delete(), and getCPtr
   * also reports 0 for a null wrapper.
   */
  private transient long swigCPtr;

  protected ReportControl(long cPtr, boolean cMemoryOwn) {
    // The superclass gets the upcast address with the same ownership flag, while this class keeps
    // the original address for its own native calls.
    super(TMW61850NativeJNI.ReportControl_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ReportControl obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete() when the wrapper is collected; because delete() zeroes the pointer, this does no
   * native work at this level after an explicit delete().
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit delete and finalize cannot both free the object. The
   * ownership flag is cleared before the native delete, so it is already false when super.delete()
   * runs, and a repeat call sees a 0 pointer and goes straight to super.delete().
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ReportControl(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Uses a one-element array as an out parameter for the native call to fill; the boolean returned
   * by GetOwnerAsStringEx is dropped, so ret[0] stays null unless native code stores a string into
   * it.
   */
  public String GetOwnerAsString() {
    String ret[] = new String[1];
    GetOwnerAsStringEx(ret);
    return ret[0];
  }

  public boolean IsEnabled() {
    // Passing this alongside the raw pointer keeps the wrapper reachable for the length of the
    // native call, so finalize cannot free the object mid-call; every accessor here follows the
    // same pattern.
    return TMW61850NativeJNI.ReportControl_IsEnabled(swigCPtr, this);
  }

  public boolean Enable(boolean enable) {
    return TMW61850NativeJNI.ReportControl_Enable(swigCPtr, this, enable);
  }

  public ClientMMSErrorCode WriteEnableToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteEnableToServer(swigCPtr, this));
  }

  public String GetRptID() {
    return TMW61850NativeJNI.ReportControl_GetRptID(swigCPtr, this);
  }

  public boolean SetRptID(String rptID) {
    return TMW61850NativeJNI.ReportControl_SetRptID(swigCPtr, this, rptID);
  }

  public ClientMMSErrorCode WriteRptIDToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteRptIDToServer(swigCPtr, this));
  }

  public long GetConfRev() {
    return TMW61850NativeJNI.ReportControl_GetConfRev(swigCPtr, this);
  }

  public boolean SetConfRev(long confRev) {
    return TMW61850NativeJNI.ReportControl_SetConfRev(swigCPtr, this, confRev);
  }

  public ClientMMSErrorCode WriteConfRevToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteConfRevToServer(swigCPtr, this));
  }

  public long GetIntegrityPeriod() {
    return TMW61850NativeJNI.ReportControl_GetIntegrityPeriod(swigCPtr, this);
  }

  public boolean SetIntegrityPeriod(long integrityPeriod) {
    return TMW61850NativeJNI.ReportControl_SetIntegrityPeriod(swigCPtr, this, integrityPeriod);
  }

  public ClientMMSErrorCode WriteIntegrityPeriodToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteIntegrityPeriodToServer(swigCPtr, this));
  }

  /**
   * Returns nothing itself: the caller supplies the ControlTriggerOpts, and its native pointer (0
   * when it is null) goes to native code so that code can write into it.
   */
  public void GetTriggerOpts(ControlTriggerOpts triggerOpts) {
    TMW61850NativeJNI.ReportControl_GetTriggerOpts(swigCPtr, this, ControlTriggerOpts.getCPtr(triggerOpts), triggerOpts);
  }

  public boolean SetTriggerOpts(ControlTriggerOpts triggerOpts) {
    return TMW61850NativeJNI.ReportControl_SetTriggerOpts(swigCPtr, this, ControlTriggerOpts.getCPtr(triggerOpts), triggerOpts);
  }

  public ClientMMSErrorCode WriteTriggerOptsToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteTriggerOptsToServer(swigCPtr, this));
  }

  public void GetOptFlds(ReportControlOptFlds optFlds) {
    TMW61850NativeJNI.ReportControl_GetOptFlds(swigCPtr, this, ReportControlOptFlds.getCPtr(optFlds), optFlds);
  }

  public boolean SetOptFlds(ReportControlOptFlds optFlds) {
    return TMW61850NativeJNI.ReportControl_SetOptFlds(swigCPtr, this, ReportControlOptFlds.getCPtr(optFlds), optFlds);
  }

  public ClientMMSErrorCode WriteOptFldsToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteOptFldsToServer(swigCPtr, this));
  }

  public long GetBufTime() {
    return TMW61850NativeJNI.ReportControl_GetBufTime(swigCPtr, this);
  }

  public boolean SetBufTime(long bufTime) {
    return TMW61850NativeJNI.ReportControl_SetBufTime(swigCPtr, this, bufTime);
  }

  public ClientMMSErrorCode WriteBufTimeToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteBufTimeToServer(swigCPtr, this));
  }

  public boolean SetGI(boolean gi) {
    return TMW61850NativeJNI.ReportControl_SetGI(swigCPtr, this, gi);
  }

  public ClientMMSErrorCode WriteGIToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteGIToServer(swigCPtr, this));
  }

  public boolean HasOwner() {
    return TMW61850NativeJNI.ReportControl_HasOwner(swigCPtr, this);
  }

  public ByteArray GetOwner() {
    long cPtr = TMW61850NativeJNI.ReportControl_GetOwner(swigCPtr, this);
    // A zero pointer gives null; otherwise the ByteArray is built with ownership false, so this
    // wrapper does not free the native bytes.
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  /**
   * Private helper for GetOwnerAsString, which passes it the one-element array to fill.
   */
  private boolean GetOwnerAsStringEx(String[] owner) {
    return TMW61850NativeJNI.ReportControl_GetOwnerAsStringEx(swigCPtr, this, owner);
  }

  public boolean SetOwner(ByteArray octetString) {
    return TMW61850NativeJNI.ReportControl_SetOwner(swigCPtr, this, ByteArray.getCPtr(octetString), octetString);
  }

  public ClientMMSErrorCode WriteOwnerToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteOwnerToServer(swigCPtr, this));
  }

  public long GetSequenceNumber() {
    return TMW61850NativeJNI.ReportControl_GetSequenceNumber(swigCPtr, this);
  }

  public boolean SetSequenceNumber(long seqNum) {
    return TMW61850NativeJNI.ReportControl_SetSequenceNumber(swigCPtr, this, seqNum);
  }

  public ClientMMSErrorCode WriteSequenceNumberToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControl_WriteSequenceNumberToServer(swigCPtr, this));
  }

  public boolean GetIndexed() {
    return TMW61850NativeJNI.ReportControl_GetIndexed(swigCPtr, this);
  }

  /**
   * Unlike the other setters this returns void, so there is no success flag to check.
   */
  public void SetIndexed(boolean indexed) {
    TMW61850NativeJNI.ReportControl_SetIndexed(swigCPtr, this, indexed);
  }

  public RptEnabled GetRptEnabled() {
    long cPtr = TMW61850NativeJNI.ReportControl_GetRptEnabled(swigCPtr, this);
    // Same non-owning wrap as GetOwner: null on a zero pointer, otherwise a RptEnabled whose
    // delete() will not free the native node.
    return (cPtr == 0) ? null : new RptEnabled(cPtr, false);
  }

  public ClientLN GetClientLN() {
    long cPtr = TMW61850NativeJNI.ReportControl_GetClientLN(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientLN(cPtr, false);
  }

}
