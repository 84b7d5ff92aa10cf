package com.weldarex.iec61850;

/**
*  Client MMS configuration
*/
public class ClientMMSConfig {
  /**
   * Native configuration handle; zero after delete().
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ClientMMSConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ClientMMSConfig obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native configuration only when this wrapper owns it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientMMSConfig(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

/**
*  Gets the maximum size of the MMS PDU Req'd This is the maximum size the server can send back to us
*
* @return The maximum PDU size
*/
  public long GetMaxPDUSize() {
    return TMW61850NativeJNI.ClientMMSConfig_GetMaxPDUSize(swigCPtr, this);
  }

/**
*  Sets the maximum size of the MMS PDU Req'd. This is the maximum size the server can send back to us
*
* @param maxPDUSize The maximum PDU size
*/
  public void SetMaxPDUSize(long maxPDUSize) {
    TMW61850NativeJNI.ClientMMSConfig_SetMaxPDUSize(swigCPtr, this, maxPDUSize);
  }

/**
*  Gets the negotiated maximum size of the MMS PDU Req'd This is the maximum size the server can send back to us
*
* @return The negotiated maximum PDU size
*/
  public long GetNegotiatedMaxPDUSize() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedMaxPDUSize(swigCPtr, this);
  }

/**
*  Gets the maximum number of oustanding requests from the server
*
* @return The maximum number of oustanding requests from the server
*/
  public long GetMaxServicesCalled() {
    return TMW61850NativeJNI.ClientMMSConfig_GetMaxServicesCalled(swigCPtr, this);
  }

/**
*  Sets the maximum number of oustanding requests from the server
*
* @param maxServicesCalled The maximum number of oustanding requests from the server
*/
  public void SetMaxServicesCalled(long maxServicesCalled) {
    TMW61850NativeJNI.ClientMMSConfig_SetMaxServicesCalled(swigCPtr, this, maxServicesCalled);
  }

/**
*  Gets the negotiated maximum number of oustanding requests from the server
*
* @return The negotiated maximum number of oustanding requests from the server
*/
  public long GetNegotiatedMaxServicesCalled() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedMaxServicesCalled(swigCPtr, this);
  }

/**
*  Gets the maximum number of oustanding requests to go to the server
*
* @return The maximum number of oustanding requests to go to the server
*/
  public long GetMaxServicesCalling() {
    return TMW61850NativeJNI.ClientMMSConfig_GetMaxServicesCalling(swigCPtr, this);
  }

/**
*  Sets the maximum number of oustanding requests to go to the server
*
* @param maxServicesCalling The maximum number of oustanding requests to go to the server
*/
  public void SetMaxServicesCalling(long maxServicesCalling) {
    TMW61850NativeJNI.ClientMMSConfig_SetMaxServicesCalling(swigCPtr, this, maxServicesCalling);
  }

/**
*  Gets the negotiated maximum number of oustanding requests to go to the server
*
* @return The negotiated maximum number of oustanding requests to go to the server
*/
  public long GetNegotiatedMaxServicesCalling() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedMaxServicesCalling(swigCPtr, this);
  }

/**
*  Gets the maximum number of nested data element
*
* @return The maximum number of nested data element
*/
  public long GetMaxNestingLevel() {
    return TMW61850NativeJNI.ClientMMSConfig_GetMaxNestingLevel(swigCPtr, this);
  }

/**
*  Sets the maximum number of nested data element
*
* @param maxNestingLevel The maximum number of nested data element
*/
  public void SetMaxNestingLevel(long maxNestingLevel) {
    TMW61850NativeJNI.ClientMMSConfig_SetMaxNestingLevel(swigCPtr, this, maxNestingLevel);
  }

/**
*  Gets the negotiated maximum number of nested data element
*
* @return The negotiated maximum number of nested data element
*/
  public long GetNegotiatedMaxNestingLevel() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedMaxNestingLevel(swigCPtr, this);
  }

/**
*  Gets the version of the ISO specifications required
*
* @return The version of the ISO specifications required
*/
  public int GetVersionNumber() {
    return TMW61850NativeJNI.ClientMMSConfig_GetVersionNumber(swigCPtr, this);
  }

/**
*  Sets the version of the ISO specifications required
*
* @param verNumber The version of the ISO specifications required
*/
  public void SetVersionNumber(int verNumber) {
    TMW61850NativeJNI.ClientMMSConfig_SetVersionNumber(swigCPtr, this, verNumber);
  }

/**
*  Gets the negotiated version of the ISO specifications required
*
* @return The negotiated version of the ISO specifications required
*/
  public int GetNegotiatedVersionNumber() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedVersionNumber(swigCPtr, this);
  }

/**
*  Sets the CBB service support bits this client should support.
* It is an array of short to match the jni type.
*/
  public void SetCBBSup(short[] cbbsSup) {
    TMW61850NativeJNI.ClientMMSConfig_SetCBBSup(swigCPtr, this, cbbsSup);
  }

/**
*  Gets the CBB service support bits into the given array.
* It is an array of short to match the jni type.
*/
  public void GetCBBSup(short[] cbbsSup) {
    TMW61850NativeJNI.ClientMMSConfig_GetCBBSup(swigCPtr, this, cbbsSup);
  }

}
