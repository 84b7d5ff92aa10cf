/*
 * Callback object for trace messages. The public constructor creates a native object and connects
 * it back to this Java instance, so a subclass can override OnTrace and be passed to
 * RegisterTMWBaseEvents. Ownership of the native object can be handed over or taken back at
 * runtime, and the native side is told each time.
 */
package com.weldarex.iec61850;

public class TMWBaseEvents {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TMWBaseEvents(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TMWBaseEvents obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_TMWBaseEvents(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is cleared first, so the delete below only drops the pointer and leaves the native
    // object alive.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TMW61850NativeJNI.TMWBaseEvents_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TMW61850NativeJNI.TMWBaseEvents_change_ownership(this, swigCPtr, true);
  }

  public void OnTrace(String connectionName, TMWBaseLibrary.TraceLevel traceLevel, TMWBaseLibrary.TraceCategory traceCategory, String msg) {
    TMW61850NativeJNI.TMWBaseEvents_OnTrace(swigCPtr, this, connectionName, traceLevel.swigValue(), traceCategory.swigValue(), msg);
  }

  public TMWBaseEvents() {
    this(TMW61850NativeJNI.new_TMWBaseEvents(), true);
    TMW61850NativeJNI.TMWBaseEvents_director_connect(this, swigCPtr, true, true);
  }

}
