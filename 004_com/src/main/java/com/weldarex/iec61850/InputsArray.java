/*
 * Wraps a native list of Inputs nodes, with the same create, add, size and index operations as the
 * other array wrappers.
 */
package com.weldarex.iec61850;

public class InputsArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected InputsArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(InputsArray obj) {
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
        TMW61850NativeJNI.delete_InputsArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public long getSize() {
    return TMW61850NativeJNI.InputsArray_getSize(swigCPtr, this);
  }
  
  public static InputsArray makeNewInputsArray() {
    long cPtr = TMW61850NativeJNI.InputsArray_makeNewInputsArray();
    // Address 0 from native creation yields null instead of a wrapper; otherwise the new wrapper
    // owns the list and frees it on delete.
    return (cPtr == 0) ? null : new InputsArray(cPtr, true);
  }
  
  public void add(Inputs ds) {
    TMW61850NativeJNI.InputsArray_add(swigCPtr, this, Inputs.getCPtr(ds), ds);
  }
  
  public Inputs getAt(int i) {
    long cPtr = TMW61850NativeJNI.InputsArray_getAt(swigCPtr, this, i);
    // Elements are wrapped with ownership false, so deleting one does not free it from the list.
    return (cPtr == 0) ? null : new Inputs(cPtr, false);
  }
  
}
