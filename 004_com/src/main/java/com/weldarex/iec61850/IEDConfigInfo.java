/*
 * Wraps a native IED connection configuration record, reached through the address in swigCPtr, and
 * forwards each getter and setter to the native bridge class along with that address. Names,
 * addresses, selectors, invoke IDs, authentication settings and a password are read and written in
 * native memory each time, not cached in Java. The client IED name list is the one field that is
 * converted: it crosses the boundary as a native StringArray and is copied to or from a Java
 * ArrayList. Native memory is freed by delete, or by the finalizer, only when swigCMemOwn is set.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class IEDConfigInfo {
  /**
   * Address of the native object, cleared to 0 by delete; getCPtr also reports 0 for a null
   * wrapper.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object; both public constructors set it, while
   * wrappers around addresses handed back by native code can be built with it false.
   */
  protected transient boolean swigCMemOwn;
  
  protected IEDConfigInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Lets other wrappers pass this object's native address to the bridge, with 0 standing for a
   * null argument.
   */
  protected static long getCPtr(IEDConfigInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * A second call, or the finalizer after an explicit call, does nothing because the address is
   * already 0; clearing swigCMemOwn before the native delete keeps the object from being freed
   * twice. It is synchronized so an explicit call and the finalizer thread cannot both free it.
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
     * This java-friendly method (for JNI)
     * @return ArrayList<String>
     */
    public ArrayList<String> GetClientIEDNames() {
        // Copies the names out of native memory. A null array gives an empty list; otherwise
        // entries 0 to getSize()-1 are read in order, so three native names give a three-element
        // list in the same order.
        ArrayList<String> aList = new ArrayList<String>();
        StringArray carray = GetClientIEDNamesEx();
    		if (carray == null)
    			return aList;

    		int i = 0;
    		for (i = 0; i < carray.getSize(); i++) {
    			aList.add(carray.getAt(i));
    		}

    		// The wrapper was created with ownership false in GetClientIEDNamesEx; the list keeps
    		// the String objects already read.
    		carray.delete();

    		return aList;
    	}

    	/**
     * This java-friendly method (for JNI)
     * @param clientIEDNames
     */
    public void SetClientIEDNames(ArrayList<String> clientIEDNames) {
        // Builds a new native array, appends the names in list order, and passes it to the native
        // setter.
        StringArray carray = StringArray.makeNewStringArray();
    		int i = 0;
    		for (i = 0; i < clientIEDNames.size(); i++) {
    			carray.add(clientIEDNames.get(i));
    		}

    		SetClientIEDNamesEx(carray);

    		// Released right after the setter returns, so the native setter has to take what it
    		// needs during the call.
    		carray.delete();
    	}

  public IEDConfigInfo() {
    // Allocates a new native record, and this wrapper takes ownership of it.
    this(TMW61850NativeJNI.new_IEDConfigInfo__SWIG_0(), true);
  }
  
  public IEDConfigInfo(IEDConfigInfo that) {
    // Makes a native copy of another record, and the new wrapper owns the copy. A null argument is
    // passed as address 0.
    this(TMW61850NativeJNI.new_IEDConfigInfo__SWIG_1(IEDConfigInfo.getCPtr(that), that), true);
  }
  
  private StringArray GetClientIEDNamesEx() {
    // Returns a wrapper with ownership false, so the Java side never frees this array; address 0
    // maps to null.
    long cPtr = TMW61850NativeJNI.IEDConfigInfo_GetClientIEDNamesEx(swigCPtr, this);
    return (cPtr == 0) ? null : new StringArray(cPtr, false);
  }
  
  private void SetClientIEDNamesEx(StringArray clientIEDNames) {
    // Passing the Java wrapper together with its address keeps it reachable for the length of the
    // native call.
    TMW61850NativeJNI.IEDConfigInfo_SetClientIEDNamesEx(swigCPtr, this, StringArray.getCPtr(clientIEDNames), clientIEDNames);
  }
  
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
  
  public int GetAuthMechanism() {
    return TMW61850NativeJNI.IEDConfigInfo_GetAuthMechanism(swigCPtr, this);
  }
  
  public void SetAuthMechanism(int value) {
    TMW61850NativeJNI.IEDConfigInfo_SetAuthMechanism(swigCPtr, this, value);
  }
  
  public String GetPassword() {
    return TMW61850NativeJNI.IEDConfigInfo_GetPassword(swigCPtr, this);
  }
  
  public void SetPassword(String value) {
    TMW61850NativeJNI.IEDConfigInfo_SetPassword(swigCPtr, this, value);
  }
  
  public MMSAuthConfig GetMMSAuthConfig() {
    // The returned wrapper does not own the authentication config, so deleting it or letting it be
    // collected leaves the native object in place; address 0 gives null.
    long cPtr = TMW61850NativeJNI.IEDConfigInfo_GetMMSAuthConfig(swigCPtr, this);
    return (cPtr == 0) ? null : new MMSAuthConfig(cPtr, false);
  }
  
}
