/*
 * Wraps a native list of EthernetAdapterConfig.ADAPTERINFO entries. makeNewADAPTERINFOArray
 * creates an owned list, or returns null when the native side returns a zero address. add passes
 * an entry's native address, and getAt wraps the address read back for an index. delete and
 * finalize follow the owned-address pattern.
 */
package com.weldarex.iec61850;

public class EthernetADAPTERINFOArray {

  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  protected EthernetADAPTERINFOArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(EthernetADAPTERINFOArray obj) {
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
        TMW61850NativeJNI.delete_EthernetADAPTERINFOArray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getSize() {
    return TMW61850NativeJNI.EthernetADAPTERINFOArray_getSize(swigCPtr, this);
  }

  public static EthernetADAPTERINFOArray makeNewADAPTERINFOArray() {
    long cPtr = TMW61850NativeJNI.EthernetADAPTERINFOArray_makeNewADAPTERINFOArray();
    return (cPtr == 0) ? null : new EthernetADAPTERINFOArray(cPtr, true);
  }

  public void add(EthernetAdapterConfig.ADAPTERINFO ds) {
    // A null entry passes a zero address through getCPtr.
    TMW61850NativeJNI.EthernetADAPTERINFOArray_add(swigCPtr, this, EthernetAdapterConfig.ADAPTERINFO.getCPtr(ds), ds);
  }

  public EthernetAdapterConfig.ADAPTERINFO getAt(int i) {
    long cPtr = TMW61850NativeJNI.EthernetADAPTERINFOArray_getAt(swigCPtr, this, i);
    // The returned wrapper does not own the entry, so deleting it frees nothing. A zero address
    // yields null.
    return (cPtr == 0) ? null : new EthernetAdapterConfig.ADAPTERINFO(cPtr, false);
  }

}
