/*
 * Pairs a point's metadata, as a DataAttribute, with its Value, both read from one native object.
 * Each getter returns null for address 0 and otherwise a non-owning wrapper, so deleting those
 * leaves the native data in place. Only delete on this object can free the native record, and only
 * when it owns it.
 */
package com.weldarex.iec61850;

public class PointChangeInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected PointChangeInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PointChangeInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_PointChangeInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public DataAttribute GetPointMetaData() {
    long cPtr = TMW61850NativeJNI.PointChangeInfo_GetPointMetaData(swigCPtr, this);
    return (cPtr == 0) ? null : new DataAttribute(cPtr, false);
  }

  public Value GetPointValue() {
    long cPtr = TMW61850NativeJNI.PointChangeInfo_GetPointValue(swigCPtr, this);
    return (cPtr == 0) ? null : new Value(cPtr, false);
  }

}
