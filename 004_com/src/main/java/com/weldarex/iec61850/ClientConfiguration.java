/*
 * Wraps a native client configuration record behind a JNI pointer so Java code can read and change
 * connection, discovery, timeout and authentication settings. Each getter and setter passes the
 * stored pointer to a matching native function. Enum arguments travel as their swigValue ints and
 * come back through swigToEnum. Nested settings blocks are handed out as new wrappers that do not
 * own their native memory. This object frees its own record only when it was built as owner,
 * either through delete or finalization.
 */
package com.weldarex.iec61850;

public class ClientConfiguration {
  /**
   * Address of the native record; zero means there is no record, either because none was set or
   * because delete has already released it.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native record; delete clears it before the native
   * free, so the record is released at most once.
   */
  protected transient boolean swigCMemOwn;

  protected ClientConfiguration(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets other wrappers in the package pass this object to native calls; a null object maps to
   * pointer 0.
   */
  protected static long getCPtr(ClientConfiguration obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete when the collector reclaims the wrapper, so an owned record that was never deleted
   * explicitly is still freed.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and repeatable: the first call zeroes the pointer, so a second call or a later
   * finalize does nothing. A non-owning wrapper only forgets its pointer and leaves the native
   * record alone.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientConfiguration(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void SetBrowsedEdition(i61850RootNode.Edition edition) {
    // The wrapper is passed beside its pointer, which keeps it reachable for the length of the
    // native call, so finalization cannot free the record midway.
    TMW61850NativeJNI.ClientConfiguration_SetBrowsedEdition(swigCPtr, this, edition.swigValue());
  }

  public i61850RootNode.Edition GetBrowsedEdition() {
    return i61850RootNode.Edition.swigToEnum(TMW61850NativeJNI.ClientConfiguration_GetBrowsedEdition(swigCPtr, this));
  }

  public boolean GetReadDuringDiscovery() {
    return TMW61850NativeJNI.ClientConfiguration_GetReadDuringDiscovery(swigCPtr, this);
  }

  public void SetReadDuringDiscovery(boolean enableReadDuringDiscovery) {
    TMW61850NativeJNI.ClientConfiguration_SetReadDuringDiscovery(swigCPtr, this, enableReadDuringDiscovery);
  }

  public boolean GetMapTimeStampsToSubVal() {
    return TMW61850NativeJNI.ClientConfiguration_GetMapTimeStampsToSubVal(swigCPtr, this);
  }

  public void SetMapTimeStampsToSubVal(boolean mapTimestampToSubVal) {
    TMW61850NativeJNI.ClientConfiguration_SetMapTimeStampsToSubVal(swigCPtr, this, mapTimestampToSubVal);
  }

  public int GetRequestTimeout() {
    return TMW61850NativeJNI.ClientConfiguration_GetRequestTimeout(swigCPtr, this);
  }

  public void SetRequestTimeout(int timeoutMS) {
    TMW61850NativeJNI.ClientConfiguration_SetRequestTimeout(swigCPtr, this, timeoutMS);
  }

  public String GetName() {
    return TMW61850NativeJNI.ClientConfiguration_GetName(swigCPtr, this);
  }

  public void SetName(String name) {
    TMW61850NativeJNI.ClientConfiguration_SetName(swigCPtr, this, name);
  }

  public String GetServerIPAddress() {
    return TMW61850NativeJNI.ClientConfiguration_GetServerIPAddress(swigCPtr, this);
  }

  public void SetServerIPAddress(String ip) {
    TMW61850NativeJNI.ClientConfiguration_SetServerIPAddress(swigCPtr, this, ip);
  }

  public int GetServerPort() {
    return TMW61850NativeJNI.ClientConfiguration_GetServerPort(swigCPtr, this);
  }

  public void SetServerPort(int port) {
    TMW61850NativeJNI.ClientConfiguration_SetServerPort(swigCPtr, this, port);
  }

  public String GetLocalIPAddress() {
    return TMW61850NativeJNI.ClientConfiguration_GetLocalIPAddress(swigCPtr, this);
  }

  public void SetLocalIPAddress(String ipAddress) {
    TMW61850NativeJNI.ClientConfiguration_SetLocalIPAddress(swigCPtr, this, ipAddress);
  }

  public ClientMMSConfig GetMMSConfig() {
    // Wrapped with ownership false, so deleting or collecting the returned object never frees this
    // native block; a zero pointer from native code yields null instead of a wrapper.
    long cPtr = TMW61850NativeJNI.ClientConfiguration_GetMMSConfig(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientMMSConfig(cPtr, false);
  }

  public ClientSevenLayerAddress GetSevenLayerAddress() {
    long cPtr = TMW61850NativeJNI.ClientConfiguration_GetSevenLayerAddress(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientSevenLayerAddress(cPtr, false);
  }

  public EthernetAdapterConfig GetEthernetAdapterConfig() {
    long cPtr = TMW61850NativeJNI.ClientConfiguration_GetEthernetAdapterConfig(swigCPtr, this);
    return (cPtr == 0) ? null : new EthernetAdapterConfig(cPtr, false);
  }

  public String GetFileServicesRootDirectory() {
    return TMW61850NativeJNI.ClientConfiguration_GetFileServicesRootDirectory(swigCPtr, this);
  }

  public void SetFileServicesRootDirectory(String rootDirectory) {
    TMW61850NativeJNI.ClientConfiguration_SetFileServicesRootDirectory(swigCPtr, this, rootDirectory);
  }

  public boolean GetRequireTLS() {
    return TMW61850NativeJNI.ClientConfiguration_GetRequireTLS(swigCPtr, this);
  }

  public void SetRequireTLS(boolean requireTLS) {
    TMW61850NativeJNI.ClientConfiguration_SetRequireTLS(swigCPtr, this, requireTLS);
  }

  public AuthMechanism GetAuthMechanism() {
    return AuthMechanism.swigToEnum(TMW61850NativeJNI.ClientConfiguration_GetAuthMechanism(swigCPtr, this));
  }

  public void SetAuthMechanism(AuthMechanism authM) {
    TMW61850NativeJNI.ClientConfiguration_SetAuthMechanism(swigCPtr, this, authM.swigValue());
  }

  public String GetAuthPassword() {
    return TMW61850NativeJNI.ClientConfiguration_GetAuthPassword(swigCPtr, this);
  }

  public void SetAuthPassword(String password) {
    TMW61850NativeJNI.ClientConfiguration_SetAuthPassword(swigCPtr, this, password);
  }

  public MMSAuthConfig GetMMSAuthConfig() {
    long cPtr = TMW61850NativeJNI.ClientConfiguration_GetMMSAuthConfig(swigCPtr, this);
    return (cPtr == 0) ? null : new MMSAuthConfig(cPtr, false);
  }

}
