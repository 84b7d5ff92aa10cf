package com.weldarex.iec61850;

/**
 * Wrapper around a native array of GOOSE control blocks; instances built by makeNewGOOSEControlArray own it and free it in delete().
 */
public class GOOSEControlArray {

  /**
   * Native address of the array; zero means there is none or it was already freed.
   */
  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  /**
   * cMemoryOwn true makes this wrapper free the native array in delete().
   */
  protected GOOSEControlArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for null so a null wrapper reaches native code as a zero handle.
   */
  protected static long getCPtr(GOOSEControlArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees an owned array when the wrapper is collected, unless delete() already ran.
   */
  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Safe to call more than once: the handle is zeroed after the first call and later calls return
   * immediately.
   */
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

  /**
   * Only wrappers made here own their array; element wrappers from getAt never free anything.
   */
  public static GOOSEControlArray makeNewGOOSEControlArray() {
    long cPtr = TMW61850NativeJNI.GOOSEControlArray_makeNewGOOSEControlArray();
    // A zero handle from native code becomes null rather than a wrapper around nothing.
    return (cPtr == 0) ? null : new GOOSEControlArray(cPtr, true);
  }

  public void add(GOOSEControl foo) {
    TMW61850NativeJNI.GOOSEControlArray_add(swigCPtr, this, GOOSEControl.getCPtr(foo), foo);
  }

  public GOOSEControl getAt(int f) {
    long cPtr = TMW61850NativeJNI.GOOSEControlArray_getAt(swigCPtr, this, f);
    // The element wrapper does not own the control block; it stays valid while the array does.
    return (cPtr == 0) ? null : new GOOSEControl(cPtr, false);
  }

}
