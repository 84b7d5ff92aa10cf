package com.weldarex.iec61850;

/**
 * Wrapper around a native array; instances built by makeNewIntArray own it and free it in delete().
 */
public class IntArray {

  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  protected IntArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IntArray obj) {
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
        TMW61850NativeJNI.delete_IntArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.IntArray_getSize(swigCPtr, this);
  }

  public static IntArray makeNewIntArray() {
    long cPtr = TMW61850NativeJNI.IntArray_makeNewIntArray();
    return (cPtr == 0) ? null : new IntArray(cPtr, true);
  }

  public void add(int foo) {
    TMW61850NativeJNI.IntArray_add(swigCPtr, this, foo);
  }

  public int getAt(int f) {
    return TMW61850NativeJNI.IntArray_getAt(swigCPtr, this, f);
  }

}
