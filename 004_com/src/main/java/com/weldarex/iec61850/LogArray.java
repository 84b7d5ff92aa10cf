/*
 * Wraps a native list of Log nodes. makeNewLogArray creates the list as owned, add extends it, and
 * getSize and getAt read it back.
 */
package com.weldarex.iec61850;

public class LogArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected LogArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(LogArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * Clearing swigCMemOwn before the native delete and zeroing the address afterward make a second
   * call a no-op.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_LogArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public long getSize() {
    return TMW61850NativeJNI.LogArray_getSize(swigCPtr, this);
  }
  
  public static LogArray makeNewLogArray() {
    long cPtr = TMW61850NativeJNI.LogArray_makeNewLogArray();
    return (cPtr == 0) ? null : new LogArray(cPtr, true);
  }
  
  public void add(Log ds) {
    TMW61850NativeJNI.LogArray_add(swigCPtr, this, Log.getCPtr(ds), ds);
  }
  
  public Log getAt(int i) {
    long cPtr = TMW61850NativeJNI.LogArray_getAt(swigCPtr, this, i);
    // Returns a wrapper with ownership false, or null for address 0.
    return (cPtr == 0) ? null : new Log(cPtr, false);
  }
  
}
