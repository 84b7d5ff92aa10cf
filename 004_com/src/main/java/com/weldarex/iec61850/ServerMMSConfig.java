package com.weldarex.iec61850;

/**
 * MMS settings of a server configuration; the wrapper that GetMMSConfig returns borrows them.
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

  @Override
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
