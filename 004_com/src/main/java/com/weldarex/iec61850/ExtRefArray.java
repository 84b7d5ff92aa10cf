/*
 * Wraps a native list of ExtRef entries. makeNewExtRefArray creates one that the wrapper owns, and
 * add passes an entry's pointer. getAt wraps element pointers as non-owning ExtRef views, so
 * freeing the native list is left to the array wrapper.
 */
package com.weldarex.iec61850;

public class ExtRefArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected ExtRefArray(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  // Convert to a C pointer that is stored in java
  protected static long getCPtr(ExtRefArray obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ExtRefArray(swigCPtr);		
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
      return TMW61850NativeJNI.ExtRefArray_getSize(swigCPtr, this);
    }

  public static ExtRefArray makeNewExtRefArray() {
      long cPtr = TMW61850NativeJNI.ExtRefArray_makeNewExtRefArray();
      // The returned wrapper owns the new native array; a zero pointer gives null instead.
      return (cPtr == 0) ? null : new ExtRefArray(cPtr, true);
    }

  public void add(ExtRef ds) {
      TMW61850NativeJNI.ExtRefArray_add(swigCPtr, this, ExtRef.getCPtr(ds), ds);
    }

  public ExtRef getAt(int i) {
      long cPtr = TMW61850NativeJNI.ExtRefArray_getAt(swigCPtr, this, i);
      // The index goes to the native side unchanged; a zero pointer comes back as null.
      return (cPtr == 0) ? null : new ExtRef(cPtr, false);
    }
  

}
