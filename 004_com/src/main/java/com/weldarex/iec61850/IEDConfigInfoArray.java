/*
 * Wraps a native list of IEDConfigInfo records that can be created empty, grown with add and read
 * by index. Each call forwards this wrapper's address to the native bridge.
 */
package com.weldarex.iec61850;

public class IEDConfigInfoArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected IEDConfigInfoArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(IEDConfigInfoArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * Unlike the other wrappers here, swigCMemOwn is not checked: release runs whenever the address
   * is non-zero, then the address is cleared so later calls skip it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      release();
      swigCPtr = 0;
    }
  }
  
  public long getSize() {
    return TMW61850NativeJNI.IEDConfigInfoArray_getSize(swigCPtr, this);
  }
  
  public static IEDConfigInfoArray makeNewIEDConfigInfoArray() {
    long cPtr = TMW61850NativeJNI.IEDConfigInfoArray_makeNewIEDConfigInfoArray();
    return (cPtr == 0) ? null : new IEDConfigInfoArray(cPtr, true);
  }
  
  public void release() {
    TMW61850NativeJNI.IEDConfigInfoArray_release(swigCPtr, this);
  }
  
  public void add(IEDConfigInfo ds) {
    TMW61850NativeJNI.IEDConfigInfoArray_add(swigCPtr, this, IEDConfigInfo.getCPtr(ds), ds);
  }
  
  public IEDConfigInfo getAt(int i) {
    long cPtr = TMW61850NativeJNI.IEDConfigInfoArray_getAt(swigCPtr, this, i);
    // Elements come back as IEDConfigInfo wrappers created with ownership false.
    return (cPtr == 0) ? null : new IEDConfigInfo(cPtr, false);
  }
  
}
