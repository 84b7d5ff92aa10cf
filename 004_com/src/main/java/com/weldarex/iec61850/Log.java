/*
 * Wraps a native log node, a Node subtype, and reports whether the log can be deleted and how many
 * entries it currently holds. Both values are read from native code on each call.
 */
package com.weldarex.iec61850;

public class Log extends Node {
  private transient long swigCPtr;
  
  protected Log(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.Log_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(Log obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  @Override
  public synchronized void delete() {
    // Frees this level's object only when it is owned, then always passes on to Node.delete.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_Log(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
  
  public boolean GetDeletable() {
    return TMW61850NativeJNI.Log_GetDeletable(swigCPtr, this);
  }
  
  public long GetNumCurrentEntries() {
    return TMW61850NativeJNI.Log_GetNumCurrentEntries(swigCPtr, this);
  }
  
  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.Log_GetNodeType(swigCPtr, this));
  }
  
}
