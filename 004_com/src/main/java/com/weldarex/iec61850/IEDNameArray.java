/*
 * Wraps a native list of IEDName nodes. makeNewIEDNameArray creates an owned empty list, add
 * appends a node by its native address, and getSize and getAt read the list back.
 */
package com.weldarex.iec61850;

public class IEDNameArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected IEDNameArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(IEDNameArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees the list only when it is owned, and zeroes the address so repeated calls and the
   * finalizer do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_IEDNameArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public long getSize() {
    return TMW61850NativeJNI.IEDNameArray_getSize(swigCPtr, this);
  }
  
  public static IEDNameArray makeNewIEDNameArray() {
    long cPtr = TMW61850NativeJNI.IEDNameArray_makeNewIEDNameArray();
    return (cPtr == 0) ? null : new IEDNameArray(cPtr, true);
  }
  
  public void add(IEDName ds) {
    TMW61850NativeJNI.IEDNameArray_add(swigCPtr, this, IEDName.getCPtr(ds), ds);
  }
  
  public IEDName getAt(int i) {
    long cPtr = TMW61850NativeJNI.IEDNameArray_getAt(swigCPtr, this, i);
    // The returned wrappers do not own their nodes.
    return (cPtr == 0) ? null : new IEDName(cPtr, false);
  }
  
}
