/*
 * Wraps a native array of data-set controls by raw pointer; makeNewDataSetControlArray returns an
 * owning wrapper that frees the array on delete, and getAt returns non-owning element wrappers.
 */
package com.weldarex.iec61850;

public class DataSetControlArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DataSetControlArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataSetControlArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: the ownership flag is cleared before the native free and the
   * pointer zeroed afterwards, so a later finalize skips both steps.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataSetControlArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.DataSetControlArray_getSize(swigCPtr, this);
  }

  public static DataSetControlArray makeNewDataSetControlArray() {
    long cPtr = TMW61850NativeJNI.DataSetControlArray_makeNewDataSetControlArray();
    return (cPtr == 0) ? null : new DataSetControlArray(cPtr, true);
  }

  public void add(DataSetControl ds) {
    TMW61850NativeJNI.DataSetControlArray_add(swigCPtr, this, DataSetControl.getCPtr(ds), ds);
  }

  public DataSetControl getAt(int i) {
    long cPtr = TMW61850NativeJNI.DataSetControlArray_getAt(swigCPtr, this, i);
    return (cPtr == 0) ? null : new DataSetControl(cPtr, false);
  }

}
