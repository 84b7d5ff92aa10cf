/*
 * Exposes a native GOOSE control object to Java through JNI: each method passes the native pointer
 * in swigCPtr, plus this object, to a TMW61850NativeJNI call and maps numeric results to enums
 * with swigToEnum. Values are read and changed on the native object through getter and setter
 * pairs, and the Write...ToServer methods take no argument, so they send whatever that object
 * currently holds. Array and out-parameter results come back through private ...Ex helpers and are
 * copied into Java lists or result objects. delete, also run by finalize, ends native use.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class GOOSEControl extends DataSetControl {
  /**
   * Raw pointer for this subclass, kept apart from the value the parent stores; 0 means deleted.
   */
  private transient long swigCPtr;

  protected GOOSEControl(long cPtr, boolean cMemoryOwn) {
    // The parent receives the pointer returned by the upcast call while this class keeps the
    // unconverted cPtr, so both levels can make their own native calls on one object.
    super(TMW61850NativeJNI.GOOSEControl_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GOOSEControl obj) {
    // A null wrapper maps to 0, so the native side gets a null pointer instead of a
    // NullPointerException being thrown here.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and repeatable: the ownership flag, inherited from DataSetControl, is cleared
   * before the native delete and the pointer zeroed after, so a later call, for example from
   * finalize after an explicit delete, frees nothing twice. super.delete() runs on every call,
   * even when this pointer is already 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_GOOSEControl(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Copies the native array into a new list, and a 0 native result gives an empty list rather than
   * null; for example, a native array of size 3 yields getAt(0) to getAt(2) in order.
   */
  public ArrayList<IEDName> GetIEDNames() {
    ArrayList<IEDName> aList = new ArrayList<IEDName>();
    IEDNameArray carray = GetIEDNamesEx();
    if (carray == null)
      return aList;
    int i = 0;
    for (i = 0; i < carray.getSize(); i++)
      aList.add(carray.getAt(i));
    // Runs only after the loop, since the loop still reads through carray.
    carray.delete();
    return aList;
  }

  /**
   * Result pair for IsConfigValidForSubscribe; being a non-static inner class, each instance holds
   * a reference to its GOOSEControl.
   */
  public class IsConfigValid {
    public boolean valid;

    public String reason;

    IsConfigValid(boolean valid, String reason) {
        this.valid = valid;
        this.reason = reason;
    }
  }

  public IsConfigValid IsConfigValidForSubscribe() {
    // the native call writes the reason into the first array element
    String[] reason = new String[1];
    boolean valid = IsConfigValidForSubscribeEx(reason);
    // reason[0] starts as null, so reason stays null if the native call writes nothing.
    return new IsConfigValid(valid, reason[0]);
  }

  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.GOOSEControl_GetNodeType(swigCPtr, this));
  }

  public boolean IsEnabled() {
    return TMW61850NativeJNI.GOOSEControl_IsEnabled(swigCPtr, this);
  }

  public boolean Enable(boolean goEna) {
    return TMW61850NativeJNI.GOOSEControl_Enable(swigCPtr, this, goEna);
  }

  /**
   * Takes no value, so an Enable call has to come first for a changed state to be sent; the native
   * status is mapped to ClientMMSErrorCode.
   */
  public ClientMMSErrorCode WriteEnableToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.GOOSEControl_WriteEnableToServer(swigCPtr, this));
  }

  public long GetConfRev() {
    return TMW61850NativeJNI.GOOSEControl_GetConfRev(swigCPtr, this);
  }

  public boolean SetConfRev(long confRev) {
    return TMW61850NativeJNI.GOOSEControl_SetConfRev(swigCPtr, this, confRev);
  }

  public ClientMMSErrorCode WriteConfRevToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.GOOSEControl_WriteConfRevToServer(swigCPtr, this));
  }

  public String GetGOID() {
    return TMW61850NativeJNI.GOOSEControl_GetGOID(swigCPtr, this);
  }

  public boolean SetGOID(String goID) {
    return TMW61850NativeJNI.GOOSEControl_SetGOID(swigCPtr, this, goID);
  }

  public ClientMMSErrorCode WriteGOIDToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.GOOSEControl_WriteGOIDToServer(swigCPtr, this));
  }

  public boolean GetNDSCom() {
    return TMW61850NativeJNI.GOOSEControl_GetNDSCom(swigCPtr, this);
  }

  public boolean SetNDSCom(boolean ndsCom) {
    return TMW61850NativeJNI.GOOSEControl_SetNDSCom(swigCPtr, this, ndsCom);
  }

  public ClientMMSErrorCode WriteNDSComToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.GOOSEControl_WriteNDSComToServer(swigCPtr, this));
  }

  public void GetDstAddress(DstAddress dstAddress) {
    // Fills the caller's DstAddress instead of returning one, so pass an allocated object such as
    // new DstAddress(); a null argument reaches the native side as pointer 0.
    TMW61850NativeJNI.GOOSEControl_GetDstAddress(swigCPtr, this, DstAddress.getCPtr(dstAddress), dstAddress);
  }

  public boolean SetDstAddress(DstAddress dstAddress) {
    return TMW61850NativeJNI.GOOSEControl_SetDstAddress(swigCPtr, this, DstAddress.getCPtr(dstAddress), dstAddress);
  }

  public ClientMMSErrorCode WriteDstAddressToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.GOOSEControl_WriteDstAddressToServer(swigCPtr, this));
  }

  public boolean HasMinTime() {
    return TMW61850NativeJNI.GOOSEControl_HasMinTime(swigCPtr, this);
  }

  public long GetMinTime() {
    return TMW61850NativeJNI.GOOSEControl_GetMinTime(swigCPtr, this);
  }

  public boolean SetMinTime(long minTime) {
    return TMW61850NativeJNI.GOOSEControl_SetMinTime(swigCPtr, this, minTime);
  }

  public ClientMMSErrorCode WriteMinTimeToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.GOOSEControl_WriteMinTimeToServer(swigCPtr, this));
  }

  public boolean HasMaxTime() {
    return TMW61850NativeJNI.GOOSEControl_HasMaxTime(swigCPtr, this);
  }

  public long GetMaxTime() {
    return TMW61850NativeJNI.GOOSEControl_GetMaxTime(swigCPtr, this);
  }

  public boolean SetMaxTime(long maxTime) {
    return TMW61850NativeJNI.GOOSEControl_SetMaxTime(swigCPtr, this, maxTime);
  }

  public ClientMMSErrorCode WriteMaxTimeToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.GOOSEControl_WriteMaxTimeToServer(swigCPtr, this));
  }

  public boolean HasFixedOffsets() {
    return TMW61850NativeJNI.GOOSEControl_HasFixedOffsets(swigCPtr, this);
  }

  public boolean IsFixedOffsets() {
    return TMW61850NativeJNI.GOOSEControl_IsFixedOffsets(swigCPtr, this);
  }

  public boolean SetFixedOffsets(boolean value) {
    return TMW61850NativeJNI.GOOSEControl_SetFixedOffsets(swigCPtr, this, value);
  }

  public SecurityEnable GetSecurityEnable() {
    return SecurityEnable.swigToEnum(TMW61850NativeJNI.GOOSEControl_GetSecurityEnable(swigCPtr, this));
  }

  public void SetSecurityEnable(SecurityEnable securityEnable) {
    // A null argument throws NullPointerException at swigValue() before any native call.
    TMW61850NativeJNI.GOOSEControl_SetSecurityEnable(swigCPtr, this, securityEnable.swigValue());
  }

  public ClientMMSErrorCode WriteFixedOffsetsToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.GOOSEControl_WriteFixedOffsetsToServer(swigCPtr, this));
  }

  public boolean GetServerInTestMode() {
    return TMW61850NativeJNI.GOOSEControl_GetServerInTestMode(swigCPtr, this);
  }

  public void SetServerInTestMode(boolean enable) {
    TMW61850NativeJNI.GOOSEControl_SetServerInTestMode(swigCPtr, this, enable);
  }

  public boolean GetServerInSimulateMode() {
    return TMW61850NativeJNI.GOOSEControl_GetServerInSimulateMode(swigCPtr, this);
  }

  public void SetServerInSimulateMode(boolean enable) {
    TMW61850NativeJNI.GOOSEControl_SetServerInSimulateMode(swigCPtr, this, enable);
  }

  public boolean IsStreamValid() {
    return TMW61850NativeJNI.GOOSEControl_IsStreamValid(swigCPtr, this);
  }

  public boolean IsSubscribed() {
    return TMW61850NativeJNI.GOOSEControl_IsSubscribed(swigCPtr, this);
  }

  public long GetNumTimeouts() {
    return TMW61850NativeJNI.GOOSEControl_GetNumTimeouts(swigCPtr, this);
  }

  public void ResetNumTimeouts() {
    TMW61850NativeJNI.GOOSEControl_ResetNumTimeouts(swigCPtr, this);
  }

  public long GetNumStateDrops() {
    return TMW61850NativeJNI.GOOSEControl_GetNumStateDrops(swigCPtr, this);
  }

  public void ResetNumStateDrops() {
    TMW61850NativeJNI.GOOSEControl_ResetNumStateDrops(swigCPtr, this);
  }

  public long GetNumRetransmissionDrops() {
    return TMW61850NativeJNI.GOOSEControl_GetNumRetransmissionDrops(swigCPtr, this);
  }

  public void ResetNumRetransmissionDrops() {
    TMW61850NativeJNI.GOOSEControl_ResetNumRetransmissionDrops(swigCPtr, this);
  }

  /**
   * Private so callers go through IsConfigValidForSubscribe, which supplies the one-element array.
   */
  private boolean IsConfigValidForSubscribeEx(String[] reasonString) {
    return TMW61850NativeJNI.GOOSEControl_IsConfigValidForSubscribeEx(swigCPtr, this, reasonString);
  }

  public boolean IsUDP() {
    return TMW61850NativeJNI.GOOSEControl_IsUDP(swigCPtr, this);
  }

  private IEDNameArray GetIEDNamesEx() {
    long cPtr = TMW61850NativeJNI.GOOSEControl_GetIEDNamesEx(swigCPtr, this);
    // A 0 pointer becomes null, which GetIEDNames turns into an empty list; otherwise the wrapper
    // is built with its ownership flag false.
    return (cPtr == 0) ? null : new IEDNameArray(cPtr, false);
  }

  public String GetFC() {
    return TMW61850NativeJNI.GOOSEControl_GetFC(swigCPtr, this);
  }

  public int SecondsSinceLastStateChange() {
    return TMW61850NativeJNI.GOOSEControl_SecondsSinceLastStateChange(swigCPtr, this);
  }

  public long GetTimeToLive() {
    return TMW61850NativeJNI.GOOSEControl_GetTimeToLive(swigCPtr, this);
  }

  public long GetSequenceNumber() {
    return TMW61850NativeJNI.GOOSEControl_GetSequenceNumber(swigCPtr, this);
  }

  public long GetStateNumber() {
    return TMW61850NativeJNI.GOOSEControl_GetStateNumber(swigCPtr, this);
  }

  public boolean GetTest() {
    return TMW61850NativeJNI.GOOSEControl_GetTest(swigCPtr, this);
  }

  public void SetTest(boolean set) {
    TMW61850NativeJNI.GOOSEControl_SetTest(swigCPtr, this, set);
  }

  public void GetTimeStamp(DateTime dt) {
    // Like GetDstAddress, writes into a caller-supplied DateTime rather than returning one.
    TMW61850NativeJNI.GOOSEControl_GetTimeStamp(swigCPtr, this, DateTime.getCPtr(dt), dt);
  }

}
