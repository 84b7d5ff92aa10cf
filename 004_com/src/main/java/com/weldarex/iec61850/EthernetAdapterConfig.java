/*
 * Wraps a native Ethernet adapter configuration object behind a raw pointer, and each instance
 * call forwards that pointer and the wrapper itself to TMW61850NativeJNI. Static helpers list the
 * available adapters and fill a list of IP addresses. Instance methods pick the adapter used for
 * GOOSE, either by adapter wrapper or by name, and manage routable GOOSE and SAV address and port
 * entries. Objects built by the public constructors own their native memory and free it in
 * delete(). Adapter wrappers returned from native calls are created without ownership.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class EthernetAdapterConfig {
  /**
   * Native address of the wrapped object; delete() sets it to zero, and later calls then pass a
   * zero pointer.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object in delete().
   */
  protected transient boolean swigCMemOwn;
  
  protected EthernetAdapterConfig(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  // Convert to a C pointer that is stored in java
  protected static long getCPtr(EthernetAdapterConfig obj)
  {
    // A null wrapper maps to pointer zero, so passing null to a native call hands it a zero
    // pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    // Finalization is only a fallback; calling delete() earlier frees native memory at a known
    // time, and the later call here then does nothing.
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      if (swigCMemOwn)
      {
        // The flag is cleared before the native free, inside a synchronized method, so a repeated
        // or concurrent delete() cannot free the same object twice.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_EthernetAdapterConfig(swigCPtr);		
      }
      swigCPtr = 0;
    }
  }

  // Returns the available Ethernet adapters, or null if they could not be retrieved
  public static ArrayList<ADAPTERINFO> GetEthernetAdapters()
  {
	  // Copies each entry of the native array into a Java list, so an empty adapter set gives an
	  // empty list rather than null.
	  EthernetADAPTERINFOArray adapters = GetEthernetAdaptersEx();
	  if(adapters == null)
		  return null;
	  ArrayList<ADAPTERINFO> list = new ArrayList<ADAPTERINFO>();
	  for(int i = 0; i < adapters.getSize(); i++)
	  {
		  list.add(adapters.getAt(i));
	  }
	  
          return list;
  }

  /**
   * One adapter's name and description, read through native getters; instances this class creates
   * have ownership false, so their delete() only clears the pointer.
   */
  public static class ADAPTERINFO
  {
	  private transient long swigCPtr;
	  protected transient boolean swigCMemOwn;
	  
	  protected ADAPTERINFO(long cPtr, boolean cMemoryOwn)
	  {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }
	  
	  // Convert to a C pointer that is stored in java
	  protected static long getCPtr(ADAPTERINFO obj)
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
  
  private static EthernetADAPTERINFOArray GetEthernetAdaptersEx()
  {
      long cPtr = TMW61850NativeJNI.EthernetAdapterConfig_GetEthernetAdaptersEx();
      // Wrapped with ownership false, so dropping the array wrapper leaves the native array in
      // place.
      return (cPtr == 0) ? null : new EthernetADAPTERINFOArray(cPtr, false);
  }

public void SetGOOSEAdapter(ADAPTERINFO adapter)
{
    // A null adapter is passed on as pointer zero.
    TMW61850NativeJNI.EthernetAdapterConfig_SetGOOSEAdapter__SWIG_0(this.swigCPtr, this, ADAPTERINFO.getCPtr(adapter), adapter);
}

public boolean SetGOOSEAdapter(String adapterName)
{
	 
    // Unlike the wrapper-based overload, this one returns the native call's boolean result.
    return TMW61850NativeJNI.EthernetAdapterConfig_SetGOOSEAdapter__SWIG_1(this.swigCPtr, this, adapterName);
}

public String GetGOOSEAdapter()
{
	 
    return TMW61850NativeJNI.EthernetAdapterConfig_GetGOOSEAdapter(this.swigCPtr, this);
}

public void SetRoutableGOOSEIPAddress(String IPaddress) {
	TMW61850NativeJNI.EthernetAdapterConfig_SetRoutableGOOSEIPAddress(swigCPtr, this, IPaddress);
}

public String GetRoutableGOOSEIPAddress() {
	return TMW61850NativeJNI.EthernetAdapterConfig_GetRoutableGOOSEIPAddress(swigCPtr, this);
}

public void SetRoutableGOOSEPort(int portnum) {
	TMW61850NativeJNI.EthernetAdapterConfig_SetRoutableGOOSEPort(swigCPtr, this, portnum);
}

public int GetRoutableGOOSEPort() {
	return TMW61850NativeJNI.EthernetAdapterConfig_GetRoutableGOOSEPort(swigCPtr, this);
}

public ADAPTERINFO GetGOOSEAdapterInfo()
{
	  long cPtr = TMW61850NativeJNI.EthernetAdapterConfig_GetGOOSEAdapterInfo(swigCPtr, this);
	  // Returns null when the native call yields pointer zero; otherwise returns a non-owning view
	  // that delete() will not free.
	  return (cPtr == 0) ? null : new ADAPTERINFO(cPtr, false);
}

public static void GetAllIPAddresses(StringArray ipAddrs)

{
    // Static and void: results go into the caller-supplied ipAddrs instead of a new array.
    TMW61850NativeJNI.EthernetAdapterConfig_GetAllIPAddresses(StringArray.getCPtr(ipAddrs), ipAddrs);
}

  public void AddRoutableGOOSEAddress(String IPaddress, int port) {
	    TMW61850NativeJNI.EthernetAdapterConfig_AddRoutableGOOSEAddress(swigCPtr, this, IPaddress, port);
	  }

   public void RemoveRoutableGOOSEAddress(String IPaddress, int port) {
	    TMW61850NativeJNI.EthernetAdapterConfig_RemoveRoutableGOOSEAddress(swigCPtr, this, IPaddress, port);
   }

  public void AddRoutableSAVAddress(String IPaddress, int port) {
	    TMW61850NativeJNI.EthernetAdapterConfig_AddRoutableSAVAddress(swigCPtr, this, IPaddress, port);
  }

   public void RemoveRoutableSAVAddress(String IPaddress, int port) {
	    TMW61850NativeJNI.EthernetAdapterConfig_RemoveRoutableSAVAddress(swigCPtr, this, IPaddress, port);
   }

  
  public EthernetAdapterConfig()
 {
    // Creates a fresh native object owned by this wrapper, so delete() or finalization frees it.
    this(TMW61850NativeJNI.new_EthernetAdapterConfig__SWIG_0(), true);
 }

 public EthernetAdapterConfig(EthernetAdapterConfig beac)
 {
    // The native copy is built from beac's pointer and owned by the new wrapper; a null beac
    // passes pointer zero.
    this(TMW61850NativeJNI.new_EthernetAdapterConfig__SWIG_1(EthernetAdapterConfig.getCPtr(beac), beac), true);
 }

    

}
