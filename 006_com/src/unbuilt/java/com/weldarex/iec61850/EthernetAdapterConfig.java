/*
 * Wraps a native Ethernet adapter configuration that selects the adapter used for GOOSE, by
 * adapter object or by description string, and holds a routable GOOSE IP address. A static call
 * lists the available adapters as ADAPTERINFO wrappers, whose name and description come from
 * native calls. Instances use the same pointer-and-ownership pattern as the other wrappers, with
 * delete freeing native memory only when owned.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class EthernetAdapterConfig {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected EthernetAdapterConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(EthernetAdapterConfig obj) {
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
        TMW61850NativeJNI.delete_EthernetAdapterConfig(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Static nested wrapper, so it needs no outer instance and keeps its own pointer and ownership
   * flag.
   */
  public static class ADAPTERINFO {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected ADAPTERINFO(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(ADAPTERINFO obj) {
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
          TMW61850NativeJNI.delete_EthernetAdapterConfig_ADAPTERINFO(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public String GetDescription() {
      return TMW61850NativeJNI.EthernetAdapterConfig_ADAPTERINFO_GetDescription(swigCPtr, this);
    }

    public String GetName() {
      return TMW61850NativeJNI.EthernetAdapterConfig_ADAPTERINFO_GetName(swigCPtr, this);
    }

  }

  /**
   * Unlike GetIEDNames, returns null rather than an empty list when the native call gives 0;
   * otherwise each element from getAt is added in index order.
   */
  public static ArrayList<ADAPTERINFO> GetEthernetAdapters() {
    EthernetADAPTERINFOArray array = GetEthernetAdaptersEx();
    if (array == null)
      return null;
    ArrayList<ADAPTERINFO> list = new ArrayList<ADAPTERINFO>();
    int i = 0;
    for (i = 0; i < array.getSize(); i++)
      list.add(array.getAt(i));
    return list;
  }

  private static EthernetADAPTERINFOArray GetEthernetAdaptersEx() {
    long cPtr = TMW61850NativeJNI.EthernetAdapterConfig_GetEthernetAdaptersEx();
    // Built with the ownership flag false, so this wrapper is not marked as owning the native
    // array.
    return (cPtr == 0) ? null : new EthernetADAPTERINFOArray(cPtr, false);
  }

  public EthernetAdapterConfig() {
    this(TMW61850NativeJNI.new_EthernetAdapterConfig__SWIG_0(), true);
  }

  public EthernetAdapterConfig(EthernetAdapterConfig rhs) {
    this(TMW61850NativeJNI.new_EthernetAdapterConfig__SWIG_1(EthernetAdapterConfig.getCPtr(rhs), rhs), true);
  }

  /**
   * The void overload takes an adapter object, while the String overload below returns the native
   * call's boolean.
   */
  public void SetGOOSEAdapter(ADAPTERINFO gooseAdapter) {
    TMW61850NativeJNI.EthernetAdapterConfig_SetGOOSEAdapter__SWIG_0(swigCPtr, this, ADAPTERINFO.getCPtr(gooseAdapter), gooseAdapter);
  }

  public boolean SetGOOSEAdapter(String adapterDescr) {
    return TMW61850NativeJNI.EthernetAdapterConfig_SetGOOSEAdapter__SWIG_1(swigCPtr, this, adapterDescr);
  }

  public String GetGOOSEAdapter() {
    return TMW61850NativeJNI.EthernetAdapterConfig_GetGOOSEAdapter(swigCPtr, this);
  }

  public void SetRoutableGOOSEIPAddress(String routableGOOSEIPAddress) {
    TMW61850NativeJNI.EthernetAdapterConfig_SetRoutableGOOSEIPAddress(swigCPtr, this, routableGOOSEIPAddress);
  }

  public String GetRoutableGOOSEIPAddress() {
    return TMW61850NativeJNI.EthernetAdapterConfig_GetRoutableGOOSEIPAddress(swigCPtr, this);
  }

  public ADAPTERINFO GetGOOSEAdapterInfo() {
    long cPtr = TMW61850NativeJNI.EthernetAdapterConfig_GetGOOSEAdapterInfo(swigCPtr, this);
    // Null when no native info is returned; otherwise a non-owning ADAPTERINFO wrapper.
    return (cPtr == 0) ? null : new ADAPTERINFO(cPtr, false);
  }

  public ADAPTERINFO GetSAVAdapterInfo() {
    long cPtr = TMW61850NativeJNI.EthernetAdapterConfig_GetSAVAdapterInfo(swigCPtr, this);
    return (cPtr == 0) ? null : new ADAPTERINFO(cPtr, false);
  }

}
