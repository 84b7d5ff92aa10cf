/*
 * Holds the MMS security settings in a native object that this class reaches through a handle.
 * Each getter and setter passes the handle to the matching TMW61850NativeJNI call, so the values
 * live on the native side and are not cached in Java. The delete method frees the native object
 * only when this wrapper owns it, and finalize calls delete when the wrapper is garbage-collected.
 */
package com.weldarex.iec61850;

/**
 * Class that configures the MMS security
 * @category MMSConfig
 */
public class MMSAuthConfig {
  /**
   * Address of the native settings object. It is zero after delete, and getCPtr also returns zero
   * for a null wrapper.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native object; a wrapper built with false leaves
   * freeing to the native side.
   */
  protected transient boolean swigCMemOwn;

  protected MMSAuthConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MMSAuthConfig obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * A deprecated finalizer is the only cleanup hook here, so a wrapper that is never deleted
   * explicitly is freed only when the collector reaches it.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native free and the handle is zeroed afterwards, so a second
   * call, such as finalize after an explicit delete, does nothing. Getters and setters called
   * after delete pass a zero handle to the native side.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_MMSAuthConfig(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String GetMmsPrivateKeyFile() {
    return TMW61850NativeJNI.MMSAuthConfig_GetMmsPrivateKeyFile(swigCPtr, this);
  }

  public void SetMmsPrivateKeyFile(String fileName) {
    TMW61850NativeJNI.MMSAuthConfig_SetMmsPrivateKeyFile(swigCPtr, this, fileName);
  }

  public String GetMmsPrivateKeyPassPhrase() {
    return TMW61850NativeJNI.MMSAuthConfig_GetMmsPrivateKeyPassPhrase(swigCPtr, this);
  }

  public void SetMmsPrivateKeyPassPhrase(String passPhrase) {
    TMW61850NativeJNI.MMSAuthConfig_SetMmsPrivateKeyPassPhrase(swigCPtr, this, passPhrase);
  }

  public String GetMmsPublicCertificate() {
    return TMW61850NativeJNI.MMSAuthConfig_GetMmsPublicCertificate(swigCPtr, this);
  }

  public void SetMmsPublicCertificate(String fileName) {
    TMW61850NativeJNI.MMSAuthConfig_SetMmsPublicCertificate(swigCPtr, this, fileName);
  }

  public String GetMmsCommonName() {
    return TMW61850NativeJNI.MMSAuthConfig_GetMmsCommonName(swigCPtr, this);
  }

  public void SetMmsCommonName(String commonName) {
    TMW61850NativeJNI.MMSAuthConfig_SetMmsCommonName(swigCPtr, this, commonName);
  }

  public String GetCAFileName() {
    return TMW61850NativeJNI.MMSAuthConfig_GetCAFileName(swigCPtr, this);
  }

  public void SetCAFileName(String fileName) {
    TMW61850NativeJNI.MMSAuthConfig_SetCAFileName(swigCPtr, this, fileName);
  }

  public String GetCAPathName() {
    return TMW61850NativeJNI.MMSAuthConfig_GetCAPathName(swigCPtr, this);
  }

  public void SetCAPathName(String path) {
    TMW61850NativeJNI.MMSAuthConfig_SetCAPathName(swigCPtr, this, path);
  }

  public int GetCaVerifyDepth() {
    return TMW61850NativeJNI.MMSAuthConfig_GetCaVerifyDepth(swigCPtr, this);
  }

  /**
   * The depth goes to the native side as given; this class does no range check.
   */
  public void SetCaVerifyDepth(int caDepth) {
    TMW61850NativeJNI.MMSAuthConfig_SetCaVerifyDepth(swigCPtr, this, caDepth);
  }

  public String GetCARevokeListFileName() {
    return TMW61850NativeJNI.MMSAuthConfig_GetCARevokeListFileName(swigCPtr, this);
  }

  public void SetCARevokeListFileName(String fileName) {
    TMW61850NativeJNI.MMSAuthConfig_SetCARevokeListFileName(swigCPtr, this, fileName);
  }

  public boolean GetUseSiscoCompatibility() {
    return TMW61850NativeJNI.MMSAuthConfig_GetUseSiscoCompatibility(swigCPtr, this);
  }

  public void SetUseSiscoCompatibility(boolean siscoCompatibility) {
    TMW61850NativeJNI.MMSAuthConfig_SetUseSiscoCompatibility(swigCPtr, this, siscoCompatibility);
  }

  public boolean GetSignWithOutOID() {
    return TMW61850NativeJNI.MMSAuthConfig_GetSignWithOutOID(swigCPtr, this);
  }

  public void SetSignWithOutOID(boolean signWihoutOID) {
    TMW61850NativeJNI.MMSAuthConfig_SetSignWithOutOID(swigCPtr, this, signWihoutOID);
  }

  public boolean GetDisableMMSSecurity() {
    return TMW61850NativeJNI.MMSAuthConfig_GetDisableMMSSecurity(swigCPtr, this);
  }

  public void SetDisableMMSSecurity(boolean disableMMSSecurity) {
    TMW61850NativeJNI.MMSAuthConfig_SetDisableMMSSecurity(swigCPtr, this, disableMMSSecurity);
  }

}
