/*
 * ReportControl is a Java handle on a native report control block that extends DataSetControl.
 * Most fields follow one pattern: a getter, a setter returning a boolean, and a Write...ToServer
 * method that returns the native status converted to ClientMMSErrorCode. Trigger options and
 * optional fields are read into, and set from, objects the caller supplies. Wrappers returned for
 * owner, RptEnabled and ClientLN never own their native objects and are null when the native
 * address is 0.
 */
package com.weldarex.iec61850;

public class ReportControl extends DataSetControl {
  /**
   * This class keeps its own address, separate from the private one in Node. It is the address
   * passed to every ReportControl_ native call.
   */
  private transient long swigCPtr;

  protected ReportControl(long cPtr, boolean cMemoryOwn) {
    // The superclass chain receives the address converted by ReportControl_SWIGUpcast, while this
    // field keeps the unconverted address for calls specific to this class.
    super(TMW61850NativeJNI.ReportControl_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ReportControl obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  @Override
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
   * The owner text comes back in slot 0 of a one-element array. The boolean from
   * GetOwnerAsStringEx is ignored, so the result is null if the native side does not fill the
   * slot.
   */
  public String GetOwnerAsString() {
    String value[] = new String[1];

    this.GetOwnerAsStringEx(value);

    return value[0];
  }

  public boolean IsEnabled() {
    return TMW61850NativeJNI.ReportControl_IsEnabled(swigCPtr, this);
  }

  public boolean Enable(boolean enable) {
    return TMW61850NativeJNI.ReportControl_Enable(swigCPtr, this, enable);
  }

  public ClientMMSErrorCode WriteEnableToServer() {
    // swigToEnum throws IllegalArgumentException for a status code that no ClientMMSErrorCode
    // constant has; the same holds for each Write...ToServer method.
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
   * Nothing is returned; the native side writes into the triggerOpts object the caller passes in,
   * so the caller must create it first.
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

  /**
   * Like GetTriggerOpts, it fills the caller's ReportControlOptFlds object instead of returning
   * one.
   */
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

  /**
   * GI has a setter and a write method but no getter.
   */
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
    // It returns null when the native side has no owner buffer; otherwise it returns a wrapper
    // that does not own the buffer.
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  private boolean GetOwnerAsStringEx(String[] owner) {
    return TMW61850NativeJNI.ReportControl_GetOwnerAsStringEx(swigCPtr, this, owner);
  }

  /**
   * The owner is sent as the native address of the ByteArray together with the wrapper itself.
   */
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

  public RptEnabled GetRptEnabled() {
    long cPtr = TMW61850NativeJNI.ReportControl_GetRptEnabled(swigCPtr, this);
    return (cPtr == 0) ? null : new RptEnabled(cPtr, false);
  }

  public ClientLN GetClientLN() {
    long cPtr = TMW61850NativeJNI.ReportControl_GetClientLN(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientLN(cPtr, false);
  }

  public boolean IgnoreOwnerOnServer() {
    return TMW61850NativeJNI.ReportControl_IgnoreOwnerOnServer(swigCPtr, this);
  }

  public void SetIgnoreOwnerOnServer(boolean ignoreOwner) {
    TMW61850NativeJNI.ReportControl_SetIgnoreOwnerOnServer(swigCPtr, this, ignoreOwner);
  }

}
