/*
 * Java handle over a native int array; the factory returns an owning wrapper, or null when the
 * native side gives a zero pointer.
 */
package com.weldarex.iec61850;

/**
 * Wrapper around a native array of ints; instances built by makeNewIntArray own it and free it in delete().
 */
public class IntArray {

  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  protected IntArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper yields pointer zero.
   */
  protected static long getCPtr(IntArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that the finalizer thread and a direct caller cannot both reach the native
   * free; the pointer ends at zero either way.
   */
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
