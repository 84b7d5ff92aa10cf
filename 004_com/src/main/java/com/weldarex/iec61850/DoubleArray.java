/*
 * Wraps a native list of doubles. makeNewDoubleArray creates an owned instance, add passes a value
 * to it, getAt reads by index and getSize reports the count. Deletion uses the same owned-address
 * pattern as the other wrappers.
 */
package com.weldarex.iec61850;

public class DoubleArray {

  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  protected DoubleArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DoubleArray obj) {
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
        TMW61850NativeJNI.delete_DoubleArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.DoubleArray_getSize(swigCPtr, this);
  }

  public static DoubleArray makeNewDoubleArray() {
    long cPtr = TMW61850NativeJNI.DoubleArray_makeNewDoubleArray();
    // A zero address from the native side becomes null, so callers must check the result.
    return (cPtr == 0) ? null : new DoubleArray(cPtr, true);
  }

  public void add(double foo) {
    TMW61850NativeJNI.DoubleArray_add(swigCPtr, this, foo);
  }

  public double getAt(int f) {
    // The index is an int while getSize returns a long. Nothing on the Java side checks bounds.
    return TMW61850NativeJNI.DoubleArray_getAt(swigCPtr, this, f);
  }

}
