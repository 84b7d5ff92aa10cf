/*
 * Java handle over a native unsigned-char array: makeNewUcharArray allocates it, add and getAt
 * call native code with the held pointer, and delete or finalization frees it.
 */
package com.weldarex.iec61850;

/**
 * Wrapper around a native array of unsigned chars (an octet string); instances built by
 * makeNewUcharArray own it and free it in delete().
 */
public class ByteArray {

  private transient long swigCPtr;

  /**
   * When false, delete only forgets the pointer and leaves freeing to whoever owns the array.
   */
  protected transient boolean swigCMemOwn;

  protected ByteArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ByteArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native free and the pointer is zeroed after it, so a repeat
   * call, including the finalizer's, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ByteArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.ByteArray_getSize(swigCPtr, this);
  }

  public static ByteArray makeNewUcharArray() {
    long cPtr = TMW61850NativeJNI.ByteArray_makeNewUcharArray();
    return (cPtr == 0) ? null : new ByteArray(cPtr, true);
  }

  public void add(short foo) {
    TMW61850NativeJNI.ByteArray_add(swigCPtr, this, foo);
  }

  public short getAt(int f) {
    return TMW61850NativeJNI.ByteArray_getAt(swigCPtr, this, f);
  }

}
