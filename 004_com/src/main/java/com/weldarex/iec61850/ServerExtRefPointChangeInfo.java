package com.weldarex.iec61850;

/**
 * Point change of an external reference (ExtRef) subscribed by a server; keeps its own pointer
 * while PointChangeInfo holds the upcast base pointer.
 */
public class ServerExtRefPointChangeInfo extends PointChangeInfo {
  private transient long swigCPtr;

  protected ServerExtRefPointChangeInfo(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.ServerExtRefPointChangeInfo_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ServerExtRefPointChangeInfo obj) {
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
        TMW61850NativeJNI.delete_ServerExtRefPointChangeInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

}
