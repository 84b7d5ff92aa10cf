/*
 * Wraps a native array of data attributes behind the raw pointer in swigCPtr, with swigCMemOwn
 * deciding whether delete frees that native memory. makeNewDataAttributeArray returns an owning
 * wrapper, while getAt returns non-owning element wrappers, so deleting one of those never frees
 * the element.
 */
package com.weldarex.iec61850;

public class DataAttributeArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DataAttributeArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataAttributeArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Idempotent: the pointer is zeroed after the first call, so a later finalize calling delete
   * again does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataAttributeArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.DataAttributeArray_getSize(swigCPtr, this);
  }

  public static DataAttributeArray makeNewDataAttributeArray() {
    long cPtr = TMW61850NativeJNI.DataAttributeArray_makeNewDataAttributeArray();
    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, true);
  }

  public void add(DataAttribute ds) {
    TMW61850NativeJNI.DataAttributeArray_add(swigCPtr, this, DataAttribute.getCPtr(ds), ds);
  }

  public DataAttribute getAt(int i) {
    long cPtr = TMW61850NativeJNI.DataAttributeArray_getAt(swigCPtr, this, i);
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

}
