/*
 * Wraps a native array of data sets by raw pointer. Arrays from makeNewDataSetArray own their
 * native memory and free it on delete; those built with cMemoryOwn false, as DataObject's lookups
 * build them, only drop the pointer.
 */
package com.weldarex.iec61850;

public class DataSetArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DataSetArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataSetArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataSetArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.DataSetArray_getSize(swigCPtr, this);
  }

  public static DataSetArray makeNewDataSetArray() {
    long cPtr = TMW61850NativeJNI.DataSetArray_makeNewDataSetArray();
    return (cPtr == 0) ? null : new DataSetArray(cPtr, true);
  }

  /**
   * Passes both the native pointer of ds, 0 if ds is null, and the Java object itself.
   */
  public void add(DataSet ds) {
    TMW61850NativeJNI.DataSetArray_add(swigCPtr, this, DataSet.getCPtr(ds), ds);
  }

  public DataSet getAt(int i) {
    long cPtr = TMW61850NativeJNI.DataSetArray_getAt(swigCPtr, this, i);
    return (cPtr == 0) ? null : new DataSet(cPtr, false);
  }

}
