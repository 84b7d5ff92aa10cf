/*
 * Wraps a native client-connection-info object through JNI. Each instance holds a raw native
 * address and a flag saying whether this wrapper owns that memory, and every getter and setter
 * forwards the address and the Java object to a TMW61850NativeJNI static method. Nothing is cached
 * on the Java side, so each read reflects the native object's current state. Native memory is
 * released only through delete(), called directly or from finalize().
 */
package com.weldarex.iec61850;

public class ClientConnectInfo {
	  private transient long swigCPtr;
	  /**
	   * When true, delete() frees the native object; when false, delete() only forgets the
	   * address.
	   */
	  protected transient boolean swigCMemOwn;

	  protected ClientConnectInfo(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  /**
	   * Lets other wrappers in the package pass this object's native address to native calls; a
	   * null wrapper maps to address 0.
	   */
	  protected static long getCPtr(ClientConnectInfo obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  @SuppressWarnings("deprecation")
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Synchronized and idempotent: ownership is cleared before the native free and the address
	   * is zeroed after it, so a second call, or finalize() after an explicit delete(), does
	   * nothing. Getters and setters called later pass address 0 to the native side.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        TMW61850NativeJNI.delete_ClientConnectInfo(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public String GetClientTSel() {
	    return TMW61850NativeJNI.ClientConnectInfo_GetClientTSel(swigCPtr, this);
	  }

	  public void SetClientTSel(String tSelClient) {
	    TMW61850NativeJNI.ClientConnectInfo_SetClientTSel(swigCPtr, this, tSelClient);
	  }

	  public String GetClientPSel() {
	    return TMW61850NativeJNI.ClientConnectInfo_GetClientPSel(swigCPtr, this);
	  }

	  public void SetClientPSel(String pSelClient) {
	    TMW61850NativeJNI.ClientConnectInfo_SetClientPSel(swigCPtr, this, pSelClient);
	  }

	  public String GetClientSSel() {
	    return TMW61850NativeJNI.ClientConnectInfo_GetClientSSel(swigCPtr, this);
	  }

	  public void SetClientSSel(String sSelClient) {
	    TMW61850NativeJNI.ClientConnectInfo_SetClientSSel(swigCPtr, this, sSelClient);
	  }

	  public int GetClientAPInvokeID() {
	    return TMW61850NativeJNI.ClientConnectInfo_GetClientAPInvokeID(swigCPtr, this);
	  }

	  public void SetClientAPInvokeID(int invokeID) {
	    TMW61850NativeJNI.ClientConnectInfo_SetClientAPInvokeID(swigCPtr, this, invokeID);
	  }

	  public int GetClientAEInvokeID() {
	    return TMW61850NativeJNI.ClientConnectInfo_GetClientAEInvokeID(swigCPtr, this);
	  }

	  public void SetClientAEInvokeID(int invokeID) {
	    TMW61850NativeJNI.ClientConnectInfo_SetClientAEInvokeID(swigCPtr, this, invokeID);
	  }

	  public int GetClientAEQual() {
	    return TMW61850NativeJNI.ClientConnectInfo_GetClientAEQual(swigCPtr, this);
	  }

	  public void SetClientAEQual(int aeQual) {
	    TMW61850NativeJNI.ClientConnectInfo_SetClientAEQual(swigCPtr, this, aeQual);
	  }

	  public String GetClientAPTitle() {
	    return TMW61850NativeJNI.ClientConnectInfo_GetClientAPTitle(swigCPtr, this);
	  }

	  public void SetClientAPTitle(String apTitle) {
	    TMW61850NativeJNI.ClientConnectInfo_SetClientAPTitle(swigCPtr, this, apTitle);
	  }

	  public String GetClientIPAddress() {
	    return TMW61850NativeJNI.ClientConnectInfo_GetClientIPAddress(swigCPtr, this);
	  }

	  public void SetClientIPAddress(String ip) {
	    TMW61850NativeJNI.ClientConnectInfo_SetClientIPAddress(swigCPtr, this, ip);
	  }

	}
