package com.weldarex.iec61850;

/**
 * The change of a point that a server subscribes to through ExtRefs, as its ServerEvents receive
 * it.
 */
public class ServerExtRefPointChangeInfo extends PointChangeInfo {
  private transient long swigCPtr;

  protected ServerExtRefPointChangeInfo(long cPtr, boolean cMemoryOwn) {
    // The superclass keeps the upcast base-class address, which can differ from the subclass
    // address kept here.
    super(TMW61850NativeJNI.ServerExtRefPointChangeInfo_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ServerExtRefPointChangeInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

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
    // swigCMemOwn is the inherited flag, and it is already cleared here before super.delete runs.
    super.delete();
  }

}
