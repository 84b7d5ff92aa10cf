/*
 * Wraps a native IEC 61850 server behind a long handle and forwards each call to static native
 * methods, passing both the handle and this object. The constructor gives the base class an upcast
 * pointer and keeps the original pointer here, so the object holds two views of one native
 * instance. Ownership is set at construction: the public constructor owns what it creates, and
 * wrappers built from pointers the native side returns do not. GetControls copies the native
 * control array into a Java list of control points.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

public class Server extends i61850Base {
  /**
   * Native address of the server, set to zero by delete; every forwarding method passes it on
   * unchanged, so calls made after delete hand the native side a zero handle.
   */
  private transient long swigCPtr;

  protected Server(long cPtr, boolean cMemoryOwn) {
    // The base class receives the pointer converted to its own type, while swigCPtr keeps the
    // original pointer for the Server-specific native calls.
    super(TMW61850NativeJNI.Server_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Server obj) {
    // A null Server maps to handle 0, which is what native calls receive when null is passed in
    // its place.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    // When the finalizer runs, it goes through delete, so an owned native server is released even
    // without an explicit delete call.
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        // Ownership is dropped before the native delete, so a second explicit call, or the
        // finalizer after one, cannot free the same native object twice.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_Server(swigCPtr);
      }
      // Cleared for non-owning wrappers as well, so the wrapper becomes inert without touching
      // native memory.
      swigCPtr = 0;
    }
    // Runs whether or not this handle was already zero.
    super.delete();
  }

    /** This function returns a "Flat Map" of the controls on this server.
    */
  public ArrayList<ServerControlPoint> GetControls() {
		 ArrayList<ServerControlPoint> aList = new ArrayList<ServerControlPoint>(); 

		 // Non-owning view that is null when the native side returns a zero pointer, in which case
		 // the empty list is returned.
		 ServerControlPointArray carray = this.GetControlsEx();
		 if(carray == null) return aList;
		 int i = 0;
		 // getSize returns a long and the int index widens for the comparison; each getAt builds a
		 // new non-owning ServerControlPoint, so the list holds wrappers that never free native
		 // memory.
		 for(i=0;i<carray.getSize();i++) {
			 aList.add(carray.getAt(i));
		 }

		 // The array wrapper was made without ownership, so delete only zeroes its handle here and
		 // the native array is not freed by this call.
		 carray.delete();
		 return aList;
	 }
  
  public Server() {
    // The wrapper owns the new native server, so delete or finalization frees it.
    this(TMW61850NativeJNI.new_Server(), true);
  }

  public ServerConfiguration GetConfiguration() {
    long cPtr = TMW61850NativeJNI.Server_GetConfiguration(swigCPtr, this);
    // Builds a new non-owning wrapper on every call; null when the native side returns zero.
    return (cPtr == 0) ? null : new ServerConfiguration(cPtr, false);
  }

  public boolean StartServer(String sclFile, XMLReadOptions readOpts) {
    // A null readOpts is passed as handle 0.
    return TMW61850NativeJNI.Server_StartServer(swigCPtr, this, sclFile, XMLReadOptions.getCPtr(readOpts), readOpts);
  }

  public boolean LoadFromSCL(String fileName, XMLReadOptions xmlReadOptions) {
    return TMW61850NativeJNI.Server_LoadFromSCL(swigCPtr, this, fileName, XMLReadOptions.getCPtr(xmlReadOptions), xmlReadOptions);
  }

  public boolean StartLoadedServer() {
    return TMW61850NativeJNI.Server_StartLoadedServer(swigCPtr, this);
  }

  public void StopLoadedServer() {
    TMW61850NativeJNI.Server_StopLoadedServer(swigCPtr, this);
  }

  public void Disconnect() {
    TMW61850NativeJNI.Server_Disconnect(swigCPtr, this);
  }

  public void AbortAllClientConnections() {
    TMW61850NativeJNI.Server_AbortAllClientConnections(swigCPtr, this);
  }

  public boolean StartTransaction() {
    return TMW61850NativeJNI.Server_StartTransaction(swigCPtr, this);
  }

  public boolean EndTransaction() {
    return TMW61850NativeJNI.Server_EndTransaction(swigCPtr, this);
  }

  public boolean IsInTransaction() {
    return TMW61850NativeJNI.Server_IsInTransaction(swigCPtr, this);
  }

  public String GetFileServicesRootDirectory() {
    return TMW61850NativeJNI.Server_GetFileServicesRootDirectory(swigCPtr, this);
  }

  public void SetFileServicesRootDirectory(String rootDirectory) {
    TMW61850NativeJNI.Server_SetFileServicesRootDirectory(swigCPtr, this, rootDirectory);
  }

  public void RemoveAllDeletedDataSets() {
    TMW61850NativeJNI.Server_RemoveAllDeletedDataSets(swigCPtr, this);
  }

  private ServerControlPointArray GetControlsEx() {
    long cPtr = TMW61850NativeJNI.Server_GetControlsEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ServerControlPointArray(cPtr, false);
  }

  /**
   * bitsOfAccuracy goes through as a plain int with no range check on this side.
   */
  public void SetAllTimestampQualities(boolean leapSecKnown, boolean clockFailure, boolean clockNotSynch, int bitsOfAccuracy) {
    TMW61850NativeJNI.Server_SetAllTimestampQualities(swigCPtr, this, leapSecKnown, clockFailure, clockNotSynch, bitsOfAccuracy);
  }

  public void RegisterServerEvents(ServerEvents serverEvents) {
    // A null serverEvents is passed as handle 0; the Java object travels alongside its handle.
    TMW61850NativeJNI.Server_RegisterServerEvents(swigCPtr, this, ServerEvents.getCPtr(serverEvents), serverEvents);
  }

  /**
   * 16, 32 and 64 are single bits, but swigToEnum maps only exact values back, so a combination
   * such as 48 throws IllegalArgumentException.
   */
  public enum DataChangeReason {
    DataChangeReason_NoChange(0),
    DataChangeReason_Update(16),
    DataChangeReason_Quality(32),
    DataChangeReason_DataChange(64);

    public final int swigValue() {
      return swigValue;
    }

    public static DataChangeReason swigToEnum(int swigValue) {
      DataChangeReason[] swigValues = DataChangeReason.class.getEnumConstants();
      // Fast path when the value equals a constant's position: 0 finds NoChange at index 0. For 16
      // the check 16 < 4 fails, so the loop finds Update at index 1.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + DataChangeReason.class + " with value " + swigValue);
    }

    private DataChangeReason() {
      this.swigValue = SwigNext.next++;
    }

    private DataChangeReason(int swigValue) {
      this.swigValue = swigValue;
      // Each explicit value sets the counter to value plus one, so a constant declared without a
      // value would continue from the one before; all four here carry explicit values.
      SwigNext.next = swigValue+1;
    }

    private DataChangeReason(DataChangeReason swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter sits in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

}
