/*
 * Holds a native list of setting controls. makeNewSettingControlArray creates an owned list, add
 * passes a control's pointer in, and getSize and getAt read the list back.
 */
package com.weldarex.iec61850;

public class SettingControlArray {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SettingControlArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SettingControlArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_SettingControlArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.SettingControlArray_getSize(swigCPtr, this);
  }

  public static SettingControlArray makeNewSettingControlArray() {
    long cPtr = TMW61850NativeJNI.SettingControlArray_makeNewSettingControlArray();
    // A zero native pointer yields null instead of a wrapper around nothing.
    return (cPtr == 0) ? null : new SettingControlArray(cPtr, true);
  }

  public void add(SettingControl ds) {
    TMW61850NativeJNI.SettingControlArray_add(swigCPtr, this, SettingControl.getCPtr(ds), ds);
  }

  public SettingControl getAt(int i) {
    long cPtr = TMW61850NativeJNI.SettingControlArray_getAt(swigCPtr, this, i);
    // The wrapper is built with ownership false, so deleting or finalizing it never runs the
    // native destructor for that element.
    return (cPtr == 0) ? null : new SettingControl(cPtr, false);
  }

}
