/*
 * Wraps a native list of Value objects and follows the same pointer ownership and delete rules as
 * Value. Callers obtain one from makeNewValueArray, and getAt hands out non-owning Value wrappers.
 */
package com.weldarex.iec61850;

public class ValueArray {
  private transient long swigCPtr;
  
  protected transient boolean swigCMemOwn;
  
  protected ValueArray(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ValueArray obj) {
    return (obj == null) ? 0L : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        TMW61850NativeJNI.delete_ValueArray(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }
  
  public long getSize() {
    return TMW61850NativeJNI.ValueArray_getSize(this.swigCPtr, this);
  }
  
  public static ValueArray makeNewValueArray() {
    long cPtr = TMW61850NativeJNI.ValueArray_makeNewValueArray();
    // The returned wrapper owns the native array; a 0 pointer from native yields null.
    return (cPtr == 0L) ? null : new ValueArray(cPtr, true);
  }
  
  public void add(Value ds) {
    TMW61850NativeJNI.ValueArray_add(this.swigCPtr, this, Value.getCPtr(ds), ds);
  }
  
  public Value getAt(int i) {
    long cPtr = TMW61850NativeJNI.ValueArray_getAt(this.swigCPtr, this, i);
    // The element wrapper is non-owning, so deleting it never frees the element; a 0 pointer gives
    // null.
    return (cPtr == 0L) ? null : new Value(cPtr, false);
  }
}
