/*
 * Holds a destination's MAC address, IP address, UDP port, priority, VID and AppID in a native
 * object. Every accessor forwards the stored address and this to TMW61850NativeJNI. Each public
 * string getter wraps a private Ex method that fills a one-element array. The ByteArray getters
 * return non-owning wrappers, and the static Convert methods turn byte arrays into text without
 * needing an instance.
 */
package com.weldarex.iec61850;

public class DstAddress {

  /**
   * Native address of the wrapped object. Zero after delete.
   */
  private transient long swigCPtr;

  /**
   * True only when delete must free the native object.
   */
  protected transient boolean swigCMemOwn;

  protected DstAddress(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DstAddress obj) {
    // A null wrapper maps to a zero address.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    // Fallback release of owned native memory.
    delete();
  }

  public synchronized void delete() {
    // Clearing the flag before the native free keeps repeated calls from freeing twice.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DstAddress(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

/**
 * Get MAC address as string
 */
  public String GetMacAddressAsString() {
    // The array slot is filled by the native call. The Ex method's own return value is discarded.
    String[] fullName = new String[1];
    GetMacAddressAsStringEx(fullName);
    return fullName[0];
  }

/**
 * Returns string representation of IP address
 */
  public String GetIPAddressAsString() {
    String[] fullName = new String[1];
    GetIPAddressAsStringEx(fullName);
    return fullName[0];
  }

/**
 * Get the vid as a string.
 */
  public String GetVIDAsString() {
    String[] fullName = new String[1];
    GetVIDAsStringEx(fullName);
    return fullName[0];
  }

/**
 * Get appid as string.
 */
  public String GetAppIDAsString() {
    String[] fullName = new String[1];
    GetAppIDAsStringEx(fullName);
    return fullName[0];
  }

  public DstAddress() {
    // Owned native object.
    this(TMW61850NativeJNI.new_DstAddress__SWIG_0(), true);
  }

  public DstAddress(DstAddress that) {
    // Copies through the source's native address; a null source passes 0.
    this(TMW61850NativeJNI.new_DstAddress__SWIG_1(DstAddress.getCPtr(that), that), true);
  }

  public void Clear() {
    TMW61850NativeJNI.DstAddress_Clear(swigCPtr, this);
  }

  public ByteArray GetMacAddress() {
    long cPtr = TMW61850NativeJNI.DstAddress_GetMacAddress(swigCPtr, this);
    // The wrapper is created with ownership false, so deleting it frees nothing. A zero address
    // becomes null.
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  public boolean SetMacAddress(ByteArray value) {
    // A null value passes a zero address through ByteArray.getCPtr.
    return TMW61850NativeJNI.DstAddress_SetMacAddress(swigCPtr, this, ByteArray.getCPtr(value), value);
  }

  private String GetMacAddressAsStringEx(String[] macAddr) {
    return TMW61850NativeJNI.DstAddress_GetMacAddressAsStringEx(swigCPtr, this, macAddr);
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

  public void SetIPAddressFromString(String ip) {
    // Unlike SetMacAddressFromString, this setter returns no result.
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

  /**
   * The byte count is passed to the native call together with the text.
   */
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

  public boolean SetAppIDFromString(String appID, int numBytes) {
    return TMW61850NativeJNI.DstAddress_SetAppIDFromString(swigCPtr, this, appID, numBytes);
  }

  public static String ConvertMacAddressToString(ByteArray macBytes, String[] macAddr) {
    // The caller supplies the output array, which the native call fills. The same text is also
    // returned.
    return TMW61850NativeJNI.DstAddress_ConvertMacAddressToString(ByteArray.getCPtr(macBytes), macBytes, macAddr);
  }

  public static String ConvertIPAddressToString(ByteArray ipBytes, String[] ip) {
    return TMW61850NativeJNI.DstAddress_ConvertIPAddressToString(ByteArray.getCPtr(ipBytes), ipBytes, ip);
  }

}
