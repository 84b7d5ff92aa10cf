/*
 * Java handle to a native data set, extending Node; queries forward swigCPtr to native entry
 * points, and objects handed back, such as point arrays and new members, come as non-owning
 * wrappers.
 */
package com.weldarex.iec61850;

public class DataSet extends Node {
  private transient long swigCPtr;

  protected DataSet(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.DataSet_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataSet obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees native memory only when the inherited swigCMemOwn flag is set, zeroes this pointer, then
   * runs Node's own delete.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_DataSet(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.DataSet_GetNodeType(swigCPtr, this));
  }

  public boolean IsMarkedForDeletion() {
    return TMW61850NativeJNI.DataSet_IsMarkedForDeletion(swigCPtr, this);
  }

  public boolean IsDeletable() {
    return TMW61850NativeJNI.DataSet_IsDeletable(swigCPtr, this);
  }

  /**
   * The refresh flag is passed straight to the native side; a 0 pointer yields null.
   */
  public DataAttributeArray GetDSPoints(boolean refresh) {
    long cPtr = TMW61850NativeJNI.DataSet_GetDSPoints(swigCPtr, this, refresh);
    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, false);
  }

  public DataSetMember CreateDataSetMember() {
    long cPtr = TMW61850NativeJNI.DataSet_CreateDataSetMember(swigCPtr, this);
    return (cPtr == 0) ? null : new DataSetMember(cPtr, false);
  }

}
