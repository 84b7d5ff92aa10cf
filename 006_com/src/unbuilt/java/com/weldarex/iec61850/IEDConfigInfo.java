/*
 * Holds a native IED configuration record, exposing each setting as a get/set pair that forwards
 * the wrapper's address to TMW61850NativeJNI. The client IED name list is converted both ways
 * between a Java ArrayList and a temporary native StringArray, built and released inside
 * GetClientIEDNames and SetClientIEDNames. Ownership follows the same rule as the other wrappers:
 * the public constructor owns the native record, and delete frees it once and zeroes the address.
 * Scalar values pass straight through, with no checks on the Java side.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class IEDConfigInfo {
  /**
   * Native address of the configuration record; zero after delete or for a null wrapper in
   * getCPtr.
   */
  private transient long swigCPtr;
  /**
   * Decides whether delete frees the native record; true for records made by the public
   * constructor.
   */
  protected transient boolean swigCMemOwn;

  protected IEDConfigInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IEDConfigInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing the flag and zeroing the address make repeated delete calls, including one from
   * finalize, harmless.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_IEDConfigInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

	/**
	* Accessor method for clientIEDNames
	* 
	* @return  a copy of the client IED names
	*/
  public ArrayList<String> GetClientIEDNames() {
    // Always a new list, so edits by the caller never reach the native record; changes have to go
    // back through SetClientIEDNames.
    final ArrayList<String> aList = new ArrayList<String>();
    final StringArray carray = GetClientIEDNamesEx();
    // A zero native address yields an empty list rather than null, and the delete below is
    // skipped.
    if (carray == null){
        return aList;
    }
    int i = 0;
    // Copies entries by index from 0 to getSize minus 1, keeping native order; for example, a
    // three-name array gives list positions 0, 1 and 2.
    for(i = 0; i < carray.getSize(); i++){
        aList.add(carray.getAt(i));
    }
    // The temporary array is released only after every element has been copied out.
    carray.delete();

    return aList;
  }

	/**
	* Accessor method for clientIEDNames
	* 
	* @param clientIEDNames the client IED names to set
	*/
  public void SetClientIEDNames(final ArrayList<String> clientIEDNames) {
    // A null list throws NullPointerException at the size call before any native work; an empty
    // list sends an empty StringArray.
    final StringArray carray = StringArray.makeNewStringArray();
    int i = 0;
    for(i = 0; i < clientIEDNames.size(); i++){
        carray.add(clientIEDNames.get(i));
    }
    // The array is deleted only after this native call returns, so it stays valid for the whole
    // call.
    SetClientIEDNamesEx(carray);
    carray.delete();
  }

  public IEDConfigInfo() {
    this(TMW61850NativeJNI.new_IEDConfigInfo(), true);
  }

  /**
   * Returns null for a zero address, which GetClientIEDNames turns into an empty list.
   */
  private StringArray GetClientIEDNamesEx() {
    long cPtr = TMW61850NativeJNI.IEDConfigInfo_GetClientIEDNamesEx(swigCPtr, this);
    return (cPtr == 0) ? null : new StringArray(cPtr, false);
  }

  private void SetClientIEDNamesEx(StringArray clientIEDNames) {
    TMW61850NativeJNI.IEDConfigInfo_SetClientIEDNamesEx(swigCPtr, this, StringArray.getCPtr(clientIEDNames), clientIEDNames);
  }

  /**
   * Single-name accessor backed by its own native call, separate from the list accessors above.
   */
  public String GetClientIEDName() {
    return TMW61850NativeJNI.IEDConfigInfo_GetClientIEDName(swigCPtr, this);
  }

  public void SetClientIEDName(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetClientIEDName(swigCPtr, this, value);
  }

  public String GetIEDName() {
    return TMW61850NativeJNI.IEDConfigInfo_GetIEDName(swigCPtr, this);
  }

  public void SetIEDName(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetIEDName(swigCPtr, this, value);
  }

  public String GetAccessPoint() {
    return TMW61850NativeJNI.IEDConfigInfo_GetAccessPoint(swigCPtr, this);
  }

  public void SetAccessPoint(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetAccessPoint(swigCPtr, this, value);
  }

  public String GetSubNetworkName() {
    return TMW61850NativeJNI.IEDConfigInfo_GetSubNetworkName(swigCPtr, this);
  }

  public void SetSubNetworkName(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetSubNetworkName(swigCPtr, this, value);
  }

  public String GetSubNetworkType() {
    return TMW61850NativeJNI.IEDConfigInfo_GetSubNetworkType(swigCPtr, this);
  }

  public void SetSubNetworkType(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetSubNetworkType(swigCPtr, this, value);
  }

  public String GetIPAddress() {
    return TMW61850NativeJNI.IEDConfigInfo_GetIPAddress(swigCPtr, this);
  }

  public void SetIPAddress(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetIPAddress(swigCPtr, this, value);
  }

  /**
   * Port and invoke-ID values cross as Java int with no range check here; any limits are left to
   * the native side.
   */
  public int GetMMSPort() {
    return TMW61850NativeJNI.IEDConfigInfo_GetMMSPort(swigCPtr, this);
  }

  public void SetMMSPort(int value) {
    TMW61850NativeJNI.IEDConfigInfo_SetMMSPort(swigCPtr, this, value);
  }

  public int GetAPInvokeID() {
    return TMW61850NativeJNI.IEDConfigInfo_GetAPInvokeID(swigCPtr, this);
  }

  public void SetAPInvokeID(int value) {
    TMW61850NativeJNI.IEDConfigInfo_SetAPInvokeID(swigCPtr, this, value);
  }

  public int GetAEInvokeID() {
    return TMW61850NativeJNI.IEDConfigInfo_GetAEInvokeID(swigCPtr, this);
  }

  public void SetAEInvokeID(int value) {
    TMW61850NativeJNI.IEDConfigInfo_SetAEInvokeID(swigCPtr, this, value);
  }

  public int GetAEQualifier() {
    return TMW61850NativeJNI.IEDConfigInfo_GetAEQualifier(swigCPtr, this);
  }

  public void SetAEQualifier(int value) {
    TMW61850NativeJNI.IEDConfigInfo_SetAEQualifier(swigCPtr, this, value);
  }

  public String GetAppTitle() {
    return TMW61850NativeJNI.IEDConfigInfo_GetAppTitle(swigCPtr, this);
  }

  public void SetAppTitle(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetAppTitle(swigCPtr, this, value);
  }

  public String GetTSelector() {
    return TMW61850NativeJNI.IEDConfigInfo_GetTSelector(swigCPtr, this);
  }

  public void SetTSelector(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetTSelector(swigCPtr, this, value);
  }

  public String GetPSelector() {
    return TMW61850NativeJNI.IEDConfigInfo_GetPSelector(swigCPtr, this);
  }

  public void SetPSelector(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetPSelector(swigCPtr, this, value);
  }

  public String GetSSelector() {
    return TMW61850NativeJNI.IEDConfigInfo_GetSSelector(swigCPtr, this);
  }

  public void SetSSelector(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetSSelector(swigCPtr, this, value);
  }

  /**
   * Passed through as a raw int, not mapped to an enum on the Java side.
   */
  public int GetAuthMechanism() {
    return TMW61850NativeJNI.IEDConfigInfo_GetAuthMechanism(swigCPtr, this);
  }

  public void SetAuthMechanism(int value) {
    TMW61850NativeJNI.IEDConfigInfo_SetAuthMechanism(swigCPtr, this, value);
  }

  public String GetPassword() {
    return TMW61850NativeJNI.IEDConfigInfo_GetPassword(swigCPtr, this);
  }

  /**
   * The string goes to the native record unchanged, and GetPassword returns it the same way.
   */
  public void SetPassword(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetPassword(swigCPtr, this, value);
  }

}
