package com.weldarex.iec61850;

/**
 * Wrapper around a native array; instances built by makeNewGOOSEControlArray own it and free it in delete().
 */
public class GOOSEControlArray {

  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  protected GOOSEControlArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GOOSEControlArray obj) {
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
        TMW61850NativeJNI.delete_GOOSEControlArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.GOOSEControlArray_getSize(swigCPtr, this);
  }

  public static GOOSEControlArray makeNewGOOSEControlArray() {
    long cPtr = TMW61850NativeJNI.GOOSEControlArray_makeNewGOOSEControlArray();
    return (cPtr == 0) ? null : new GOOSEControlArray(cPtr, true);
  }

  public void add(GOOSEControl foo) {
    TMW61850NativeJNI.GOOSEControlArray_add(swigCPtr, this, GOOSEControl.getCPtr(foo), foo);
  }

  public GOOSEControl getAt(int f) {
    long cPtr = TMW61850NativeJNI.GOOSEControlArray_getAt(swigCPtr, this, f);
    return (cPtr == 0) ? null : new GOOSEControl(cPtr, false);
  }

}
