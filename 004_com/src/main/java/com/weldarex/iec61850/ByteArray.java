package com.weldarex.iec61850;

/**
 * Wrapper around a native array; instances built by makeNewUcharArray own it and free it in delete().
 */
public class ByteArray {

  private transient long swigCPtr;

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
