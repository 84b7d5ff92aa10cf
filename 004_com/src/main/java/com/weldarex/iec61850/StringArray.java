/*
 * Java handle over a native string array: add and getAt pass Java strings to and from native calls
 * on the held pointer, and delete, called directly or from finalize, releases the array.
 */
package com.weldarex.iec61850;

/**
 * Wrapper around a native array of strings; instances built by makeNewStringArray own it and free it in delete().
 */
public class StringArray {

  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  /**
   * cMemoryOwn decides whether delete frees the native array or only drops the pointer.
   */
  protected StringArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringArray obj) {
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
        TMW61850NativeJNI.delete_StringArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.StringArray_getSize(swigCPtr, this);
  }

  public static StringArray makeNewStringArray() {
    long cPtr = TMW61850NativeJNI.StringArray_makeNewStringArray();
    // A zero pointer from the allocator gives null, so callers must check for null before use.
    return (cPtr == 0) ? null : new StringArray(cPtr, true);
  }

  public void add(String foo) {
    TMW61850NativeJNI.StringArray_add(swigCPtr, this, foo);
  }

  public String getAt(int f) {
    return TMW61850NativeJNI.StringArray_getAt(swigCPtr, this, f);
  }

}
