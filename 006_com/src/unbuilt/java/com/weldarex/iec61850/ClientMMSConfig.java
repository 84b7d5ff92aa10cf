/*
 * Wraps a native client MMS configuration object held through a raw pointer. Each getter and
 * setter forwards to a TMW61850NativeJNI call, passing both that pointer and the wrapper itself.
 * The settable limits are maximum PDU size, services called and calling, nesting level and version
 * number, each paired with a negotiated counterpart that has no setter. The native object is
 * released through delete, either called explicitly or run from finalize.
 */
package com.weldarex.iec61850;

public class ClientMMSConfig {
  /**
   * Address of the native object; delete sets it to 0.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object; only then does delete call the native
   * destructor.
   */
  protected transient boolean swigCMemOwn;

  protected ClientMMSConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so a null config yields a zero pointer instead of a
   * NullPointerException.
   */
  protected static long getCPtr(ClientMMSConfig obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete when the wrapper is collected, so an owned native object that was not deleted
   * explicitly can still be freed.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, and clears ownership before the native call and the pointer after it, so a
   * second call, whether explicit or from finalize, never frees the object twice. A wrapper that
   * does not own the object only drops the pointer.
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

  public long GetMaxPDUSize() {
    return TMW61850NativeJNI.ClientMMSConfig_GetMaxPDUSize(swigCPtr, this);
  }

  public void SetMaxPDUSize(long maxPDUSize) {
    TMW61850NativeJNI.ClientMMSConfig_SetMaxPDUSize(swigCPtr, this, maxPDUSize);
  }

  /**
   * Negotiated values can only be read here, since no matching setter exists in this class.
   */
  public long GetNegotiatedMaxPDUSize() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedMaxPDUSize(swigCPtr, this);
  }

  public long GetMaxServicesCalled() {
    return TMW61850NativeJNI.ClientMMSConfig_GetMaxServicesCalled(swigCPtr, this);
  }

  public void SetMaxServicesCalled(long maxServicesCalled) {
    TMW61850NativeJNI.ClientMMSConfig_SetMaxServicesCalled(swigCPtr, this, maxServicesCalled);
  }

  public long GetNegotiatedMaxServicesCalled() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedMaxServicesCalled(swigCPtr, this);
  }

  public long GetMaxServicesCalling() {
    return TMW61850NativeJNI.ClientMMSConfig_GetMaxServicesCalling(swigCPtr, this);
  }

  public void SetMaxServicesCalling(long maxServicesCalling) {
    TMW61850NativeJNI.ClientMMSConfig_SetMaxServicesCalling(swigCPtr, this, maxServicesCalling);
  }

  public long GetNegotiatedMaxServicesCalling() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedMaxServicesCalling(swigCPtr, this);
  }

  public long GetMaxNestingLevel() {
    return TMW61850NativeJNI.ClientMMSConfig_GetMaxNestingLevel(swigCPtr, this);
  }

  public void SetMaxNestingLevel(long maxNestingLevel) {
    TMW61850NativeJNI.ClientMMSConfig_SetMaxNestingLevel(swigCPtr, this, maxNestingLevel);
  }

  public long GetNegotiatedMaxNestingLevel() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedMaxNestingLevel(swigCPtr, this);
  }

  public int GetVersionNumber() {
    return TMW61850NativeJNI.ClientMMSConfig_GetVersionNumber(swigCPtr, this);
  }

  public void SetVersionNumber(int verNumber) {
    TMW61850NativeJNI.ClientMMSConfig_SetVersionNumber(swigCPtr, this, verNumber);
  }

  public int GetNegotiatedVersionNumber() {
    return TMW61850NativeJNI.ClientMMSConfig_GetNegotiatedVersionNumber(swigCPtr, this);
  }

}
