/*
 * Wraps a native array of data objects by raw pointer; the swigCMemOwn flag, set true only by
 * makeNewDataObjectArray, decides whether delete frees the native array.
 */
package com.weldarex.iec61850;

public class DataObjectArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DataObjectArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataObjectArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataObjectArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.DataObjectArray_getSize(swigCPtr, this);
  }

  public static DataObjectArray makeNewDataObjectArray() {
    long cPtr = TMW61850NativeJNI.DataObjectArray_makeNewDataObjectArray();
    return (cPtr == 0) ? null : new DataObjectArray(cPtr, true);
  }

  public void add(DataObject ds) {
    TMW61850NativeJNI.DataObjectArray_add(swigCPtr, this, DataObject.getCPtr(ds), ds);
  }

  /**
   * Null when the native side gives 0, else a non-owning DataObject wrapper; deleting that wrapper
   * leaves the native element in place.
   */
  public DataObject getAt(int i) {
    long cPtr = TMW61850NativeJNI.DataObjectArray_getAt(swigCPtr, this, i);
    return (cPtr == 0) ? null : new DataObject(cPtr, false);
  }

}
