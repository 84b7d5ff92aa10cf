/*
 * Wraps a native list of control points. makeNewClientControlPointArray creates an owned list, add
 * appends a point by its pointer, and getSize and getAt read the list back.
 */
package com.weldarex.iec61850;

public class ClientControlPointArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ClientControlPointArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ClientControlPointArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientControlPointArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.ClientControlPointArray_getSize(swigCPtr, this);
  }

  public static ClientControlPointArray makeNewClientControlPointArray() {
    long cPtr = TMW61850NativeJNI.ClientControlPointArray_makeNewClientControlPointArray();
    // Ownership true, so delete or finalization of this wrapper frees the native list.
    return (cPtr == 0) ? null : new ClientControlPointArray(cPtr, true);
  }

  public void add(ClientControlPoint ds) {
    TMW61850NativeJNI.ClientControlPointArray_add(swigCPtr, this, ClientControlPoint.getCPtr(ds), ds);
  }

  public ClientControlPoint getAt(int i) {
    long cPtr = TMW61850NativeJNI.ClientControlPointArray_getAt(swigCPtr, this, i);
    // The element wrapper does not own its pointer, so deleting it does not free the native point;
    // a pointer of 0 yields null.
    return (cPtr == 0) ? null : new ClientControlPoint(cPtr, false);
  }

}
