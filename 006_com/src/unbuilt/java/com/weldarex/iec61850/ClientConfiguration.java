/*
 * Wraps a native client configuration through JNI. Settings such as name, addresses, port, request
 * timeout, discovery flags and authentication are forwarded to TMW61850NativeJNI getters and
 * setters. Enums cross as their swigValue() ints and come back through swigToEnum. The MMS,
 * seven-layer address and Ethernet adapter sub-configurations are handed out as new wrapper
 * objects over native addresses, and those wrappers are built without ownership. Native memory is
 * freed only by delete(), directly or via finalize(), and only when the constructor's flag said
 * this wrapper owns it.
 */
package com.weldarex.iec61850;

public class ClientConfiguration {
	  private transient long swigCPtr;
	  protected transient boolean swigCMemOwn;

	  protected ClientConfiguration(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(ClientConfiguration obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  @SuppressWarnings("deprecation")
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Ownership is cleared before the native delete and the address is zeroed afterwards, so
	   * repeated calls and a later finalize() are no-ops. Methods called after that pass address 0
	   * to the native side.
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

	  /**
	   * edition.swigValue() is evaluated in Java first, so a null edition throws
	   * NullPointerException before any native call is made.
	   */
	  public void SetBrowsedEdition(i61850RootNode.Edition edition) {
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

	  /**
	   * A fresh wrapper is built on every call with ownership false, so delete() on it never frees
	   * native memory. Two calls give two distinct Java objects even when the native side returns
	   * the same address. A 0 address becomes null.
	   */
	  public ClientMMSConfig GetMMSConfig() {
	    long cPtr = TMW61850NativeJNI.ClientConfiguration_GetMMSConfig(swigCPtr, this);
	    return (cPtr == 0) ? null : new ClientMMSConfig(cPtr, false);
	  }

	  /**
	   * Same pattern as GetMMSConfig: null for a 0 address, otherwise a new wrapper created with
	   * ownership false.
	   */
	  public ClientSevenLayerAddress GetSevenLayerAddress() {
	    long cPtr = TMW61850NativeJNI.ClientConfiguration_GetSevenLayerAddress(swigCPtr, this);
	    return (cPtr == 0) ? null : new ClientSevenLayerAddress(cPtr, false);
	  }

	  public EthernetAdapterConfig GetEthernetAdapterConfig() {
	    long cPtr = TMW61850NativeJNI.ClientConfiguration_GetEthernetAdapterConfig(swigCPtr, this);
	    return (cPtr == 0) ? null : new EthernetAdapterConfig(cPtr, false);
	  }

	  public AuthMechanism GetAuthMechanism() {
	    return AuthMechanism.swigToEnum(TMW61850NativeJNI.ClientConfiguration_GetAuthMechanism(swigCPtr, this));
	  }

	  /**
	   * authM.swigValue() dereferences the argument in Java, so passing null throws
	   * NullPointerException instead of reaching the native side.
	   */
	  public void SetAuthMechanism(AuthMechanism authM) {
	    TMW61850NativeJNI.ClientConfiguration_SetAuthMechanism(swigCPtr, this, authM.swigValue());
	  }

	  public String GetAuthPassword() {
	    return TMW61850NativeJNI.ClientConfiguration_GetAuthPassword(swigCPtr, this);
	  }

	  public void SetAuthPassword(String password) {
	    TMW61850NativeJNI.ClientConfiguration_SetAuthPassword(swigCPtr, this, password);
	  }

	}
