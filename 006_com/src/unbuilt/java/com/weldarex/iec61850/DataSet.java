/*
 * Wraps a native data set node so Java can rename it, query its deletion flags, read its member
 * attributes and create new members through JNI. Construction and delete follow the same ownership
 * rule as DataObject: only a wrapper that owns the native object frees it.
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

  public void SetName(String name) {
    TMW61850NativeJNI.DataSet_SetName(swigCPtr, this, name);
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
   * The refresh flag goes to native code unchanged; address 0 gives null, and any other result is
   * wrapped without ownership.
   */
  public DataAttributeArray GetDSPoints(boolean refresh) {
    long cPtr = TMW61850NativeJNI.DataSet_GetDSPoints(swigCPtr, this, refresh);
    return (cPtr == 0) ? null : new DataAttributeArray(cPtr, false);
  }

  public DataSetMember CreateDataSetMember() {
    long cPtr = TMW61850NativeJNI.DataSet_CreateDataSetMember(swigCPtr, this);
    // Returns null when the native side gives back no member.
    return (cPtr == 0) ? null : new DataSetMember(cPtr, false);
  }

}
