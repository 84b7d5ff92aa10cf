/*
 * Java handle on a native server MMS configuration. It holds the native address and whether this
 * object owns it. delete frees the native object once, only while owned, and finalize calls
 * delete. getCPtr maps null to 0.
 */
package com.weldarex.iec61850;

/**
*  Server MMS configuration
*/
public class ServerMMSConfig {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ServerMMSConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ServerMMSConfig obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ServerMMSConfig(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}
