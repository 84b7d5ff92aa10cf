package com.weldarex.iec61850;

/**
 * A LogControlArray contains zero to n LogControls.
 * @category DataModel
 */
public class LogControlArray {
  /**
   * Native array address; zero after delete().
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected LogControlArray(long cPtr, boolean cMemoryOwn) {
    // Set before the pointer so delete() knows whether this wrapper must free the native array.
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LogControlArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Cleared first so a repeated delete() never frees the array twice.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_LogControlArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Returns the number of LogControls in the array
   * @return the length
   */
  public long getSize() {
    return TMW61850NativeJNI.LogControlArray_getSize(swigCPtr, this);
  }

  public static LogControlArray makeNewLogControlArray() {
    long cPtr = TMW61850NativeJNI.LogControlArray_makeNewLogControlArray();
    // The only shown factory yielding an owning array; null if native allocation returned no
    // object.
    return (cPtr == 0) ? null : new LogControlArray(cPtr, true);
  }

  public void release() {
    TMW61850NativeJNI.LogControlArray_release(swigCPtr, this);
  }

  public void add(LogControl ds) {
    // The native side keeps the LogControl's pointer, so ds should stay alive as long as the array
    // uses it.
    TMW61850NativeJNI.LogControlArray_add(swigCPtr, this, LogControl.getCPtr(ds), ds);
  }

  /**
   * Returns a single LogControl from the array
   * @param i the index in the array to return
   * @return the LogControl
   */
  public LogControl getAt(int i) {
    long cPtr = TMW61850NativeJNI.LogControlArray_getAt(swigCPtr, this, i);
    // The element wrapper does not own memory and becomes invalid once the array's native storage
    // is gone; null for no element.
    return (cPtr == 0) ? null : new LogControl(cPtr, false);
  }

}
