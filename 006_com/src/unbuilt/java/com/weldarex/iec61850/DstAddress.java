/*
 * Wraps a native destination-address object holding MAC and IP addresses, UDP port, priority, VID
 * and AppID, each read and set through native calls. The string forms come from private ...Ex
 * helpers that write into a one-element array, which the public methods allocate and read back.
 * delete, also called by finalize, frees the native object only when this wrapper owns it.
 */
package com.weldarex.iec61850;

public class DstAddress {
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object; both public constructors set it.
   */
  protected transient boolean swigCMemOwn;

  protected DstAddress(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DstAddress obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Clearing the flag before the native delete and zeroing the pointer after makes a second call,
   * such as finalize after an explicit delete, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DstAddress(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DstAddress() {
    this(TMW61850NativeJNI.new_DstAddress__SWIG_0(), true);
  }

  /**
   * Makes a new owned native copy; a null argument is passed on as pointer 0.
   */
  public DstAddress(DstAddress that) {
    this(TMW61850NativeJNI.new_DstAddress__SWIG_1(DstAddress.getCPtr(that), that), true);
  }

  public void Clear() {
    TMW61850NativeJNI.DstAddress_Clear(swigCPtr, this);
  }

  public ByteArray GetMacAddress() {
    long cPtr = TMW61850NativeJNI.DstAddress_GetMacAddress(swigCPtr, this);
    // Null when the native pointer is 0; otherwise the wrapper is marked as not owning its memory.
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  public boolean SetMacAddress(ByteArray value) {
    return TMW61850NativeJNI.DstAddress_SetMacAddress(swigCPtr, this, ByteArray.getCPtr(value), value);
  }

  private String GetMacAddressAsStringEx(String[] macAddr) {
    return TMW61850NativeJNI.DstAddress_GetMacAddressAsStringEx(swigCPtr, this, macAddr);
  }

  public String GetMacAddressAsString() {
    // the native call writes its result into the first array element
    String[] fullName = new String[1];
    GetMacAddressAsStringEx(fullName);
    // The String returned by the helper is ignored; the result is the array element, null if
    // nothing was written.
    return fullName[0];
  }

  public boolean SetMacAddressFromString(String value) {
    return TMW61850NativeJNI.DstAddress_SetMacAddressFromString(swigCPtr, this, value);
  }

  public ByteArray GetIPAddress() {
    long cPtr = TMW61850NativeJNI.DstAddress_GetIPAddress(swigCPtr, this);
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  public boolean SetIPAddress(ByteArray value) {
    return TMW61850NativeJNI.DstAddress_SetIPAddress(swigCPtr, this, ByteArray.getCPtr(value), value);
  }

  private String GetIPAddressAsStringEx(String[] ip) {
    return TMW61850NativeJNI.DstAddress_GetIPAddressAsStringEx(swigCPtr, this, ip);
  }

  public String GetIPAddressAsString() {
    String[] fullName = new String[1];
    GetIPAddressAsStringEx(fullName);
    return fullName[0];
  }

  public void SetIPAddressFromString(String ip) {
    TMW61850NativeJNI.DstAddress_SetIPAddressFromString(swigCPtr, this, ip);
  }

  public long GetUDPPort() {
    return TMW61850NativeJNI.DstAddress_GetUDPPort(swigCPtr, this);
  }

  public void SetUDPPort(long udpPort) {
    TMW61850NativeJNI.DstAddress_SetUDPPort(swigCPtr, this, udpPort);
  }

  public long GetPriority() {
    return TMW61850NativeJNI.DstAddress_GetPriority(swigCPtr, this);
  }

  public void SetPriority(long priority) {
    TMW61850NativeJNI.DstAddress_SetPriority(swigCPtr, this, priority);
  }

  public long GetVID() {
    return TMW61850NativeJNI.DstAddress_GetVID(swigCPtr, this);
  }

  public void SetVID(long vid) {
    TMW61850NativeJNI.DstAddress_SetVID(swigCPtr, this, vid);
  }

  private String GetVIDAsStringEx(String[] vidStr) {
    return TMW61850NativeJNI.DstAddress_GetVIDAsStringEx(swigCPtr, this, vidStr);
  }

  public String GetVIDAsString() {
    String[] fullName = new String[1];
    GetVIDAsStringEx(fullName);
    return fullName[0];
  }

  public boolean SetVIDFromString(String vid, int numBytes) {
    return TMW61850NativeJNI.DstAddress_SetVIDFromString(swigCPtr, this, vid, numBytes);
  }

  public long GetAppID() {
    return TMW61850NativeJNI.DstAddress_GetAppID(swigCPtr, this);
  }

  public void SetAppID(long appID) {
    TMW61850NativeJNI.DstAddress_SetAppID(swigCPtr, this, appID);
  }

  private String GetAppIDAsStringEx(String[] appID) {
    return TMW61850NativeJNI.DstAddress_GetAppIDAsStringEx(swigCPtr, this, appID);
  }

  public String GetAppIDAsString() {
    String[] fullName = new String[1];
    GetAppIDAsStringEx(fullName);
    return fullName[0];
  }

  public boolean SetAppIDFromString(String appID, int numBytes) {
    return TMW61850NativeJNI.DstAddress_SetAppIDFromString(swigCPtr, this, appID, numBytes);
  }

}
