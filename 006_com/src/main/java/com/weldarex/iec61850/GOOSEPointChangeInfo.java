/*
 * Wraps a native GOOSE point-change record behind a raw address, and every getter forwards that
 * address plus this object to a matching TMW61850NativeJNI call. Public constructors create a
 * native record that this wrapper owns, while delete (also reached through finalize) frees it at
 * most once. Getters that return native objects wrap them with false as the ownership flag, or
 * return null when the native address is zero. The string forms of the application and VLAN IDs
 * come back through a one-slot out-parameter array.
 */
package com.weldarex.iec61850;

public class GOOSEPointChangeInfo {
  /**
   * Native address of the wrapped record; zero means no record or already deleted, and getCPtr
   * yields zero for a null wrapper.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native record; the public constructors set it, and
   * the protected one takes it from the caller.
   */
  protected transient boolean swigCMemOwn;

  protected GOOSEPointChangeInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GOOSEPointChangeInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection release an owned record that the caller never deleted.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, and the flag is cleared before the native free and the address zeroed after, so
   * a second delete or a later finalize does nothing; a non-owning wrapper just drops its address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_GOOSEPointChangeInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

	/**
	* Accessor method for gooseAppIDString
	* 
	* @return  the GOOSE application ID as a string
	*/
  public String GetGooseAppIDString() {
    // The native call writes its result into slot 0 and the Ex return value is discarded; if
    // nothing is written the method returns null.
    final String[] fullName = new String[1];
    GetGooseAppIDStringEx(fullName);
    return fullName[0];
  }

	/**
	* Accessor method for gooseVlanIDString
	* 
	* @return  the GOOSE VLAN ID as a string
	*/
  public String GetGooseVlanIDString() {
    final String[] fullName = new String[1];
    GetGooseVlanIDStringEx(fullName);
    return fullName[0];
  }

  /**
   * Creates a fresh native record owned by this wrapper.
   */
  public GOOSEPointChangeInfo() {
    this(TMW61850NativeJNI.new_GOOSEPointChangeInfo__SWIG_0(), true);
  }

  public GOOSEPointChangeInfo(GOOSEPointChangeInfo that) {
    // A null source passes address zero to the native copy; the new copy is owned by this wrapper.
    this(TMW61850NativeJNI.new_GOOSEPointChangeInfo__SWIG_1(GOOSEPointChangeInfo.getCPtr(that), that), true);
  }

  public DataAttribute GetPointMetaData() {
    // A zero address means no metadata and gives null; otherwise the wrapper is built with
    // ownership false.
    long cPtr = TMW61850NativeJNI.GOOSEPointChangeInfo_GetPointMetaData(swigCPtr, this);
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public Node GetReadNode() {
    // The raw address goes to CreateNodeType rather than being wrapped here, so no zero check
    // happens in this method.
    return TMW61850NativeJNI.CreateNodeType(TMW61850NativeJNI.GOOSEPointChangeInfo_GetReadNode(swigCPtr, this));
  }

  public Value GetPointValue() {
    long cPtr = TMW61850NativeJNI.GOOSEPointChangeInfo_GetPointValue(swigCPtr, this);
    return (cPtr == 0) ? null : new Value(cPtr, false);
  }

  public boolean GetClearTimeoutByStateChange() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetClearTimeoutByStateChange(swigCPtr, this);
  }

  public boolean GetClearTimeoutByReTrans() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetClearTimeoutByReTrans(swigCPtr, this);
  }

  public boolean GetInTimeout() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetInTimeout(swigCPtr, this);
  }

  public boolean GetStateNumberMissed() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetStateNumberMissed(swigCPtr, this);
  }

  public DataSet GetDataSet() {
    long cPtr = TMW61850NativeJNI.GOOSEPointChangeInfo_GetDataSet(swigCPtr, this);
    return (cPtr == 0) ? null : new DataSet(cPtr, false);
  }

  public String GetDataSetPath() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetDataSetPath(swigCPtr, this);
  }

  public long GetNumDataSetMembers() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetNumDataSetMembers(swigCPtr, this);
  }

  public GOOSEControl GetGOOSEControl() {
    long cPtr = TMW61850NativeJNI.GOOSEPointChangeInfo_GetGOOSEControl(swigCPtr, this);
    return (cPtr == 0) ? null : new GOOSEControl(cPtr, false);
  }

  public String GetGooseControlBlock() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseControlBlock(swigCPtr, this);
  }

  public long GooseTimeToLive() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GooseTimeToLive(swigCPtr, this);
  }

  public String GetGooseID() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseID(swigCPtr, this);
  }

  public DateTime GetGooseTimeStamp() {
    // Unlike the other object getters, there is no zero check: a DateTime wrapper with ownership
    // false is always returned.
    return new DateTime(TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseTimeStamp(swigCPtr, this), false);
  }

  public long GetGooseStateNumber() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseStateNumber(swigCPtr, this);
  }

  public long GetGooseSequenceNumber() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseSequenceNumber(swigCPtr, this);
  }

  public boolean GetGooseTest() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseTest(swigCPtr, this);
  }

  public boolean GetGooseSimulate() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseSimulate(swigCPtr, this);
  }

  public long GetGooseConfigurationRevision() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseConfigurationRevision(swigCPtr, this);
  }

  public boolean GetGooseNdsCom() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseNdsCom(swigCPtr, this);
  }

  public long GetGooseAppID() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseAppID(swigCPtr, this);
  }

  /**
   * Private, reached only through GetGooseAppIDString, which supplies the one-element array.
   */
  private String GetGooseAppIDStringEx(String[] appID) {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseAppIDStringEx(swigCPtr, this, appID);
  }

  public long GetGooseVlanID() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseVlanID(swigCPtr, this);
  }

  /**
   * Private, reached only through GetGooseVlanIDString in the same out-parameter style.
   */
  private String GetGooseVlanIDStringEx(String[] vlanID) {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseVlanIDStringEx(swigCPtr, this, vlanID);
  }

  public long GetGooseVlanPriority() {
    return TMW61850NativeJNI.GOOSEPointChangeInfo_GetGooseVlanPriority(swigCPtr, this);
  }

}
