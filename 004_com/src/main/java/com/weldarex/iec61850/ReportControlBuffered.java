/*
 * Extends the report control wrapper with attributes that only the buffered variant exposes: entry
 * time, entry ID in byte and string forms, reservation time, a buffer purge write, node type and
 * functional constraint. It follows the same Get, Set and Write...ToServer pattern. It keeps its
 * own native address beside the upcast ones held by its superclasses, and its delete() releases
 * its own level first and then delegates upward.
 */
package com.weldarex.iec61850;

public class ReportControlBuffered extends ReportControl {
  private transient long swigCPtr;

  protected ReportControlBuffered(long cPtr, boolean cMemoryOwn) {
    // The superclass receives the upcast address and the same ownership flag, and the subclass
    // address stays here for buffered-only calls.
    super(TMW61850NativeJNI.ReportControlBuffered_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ReportControlBuffered obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears the inherited ownership flag before the native delete, so ReportControl.delete() then
   * finds it false and skips its own native delete.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ReportControlBuffered(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * GetEntryIDAsStringEx returns nothing, so the only result is whatever native code stores in
   * ret[0], and this is null if it stores nothing.
   */
  public String GetEntryIDAsString() {
    String ret[] = new String[1];
    GetEntryIDAsStringEx(ret);
    return ret[0];
  }

  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.ReportControlBuffered_GetNodeType(swigCPtr, this));
  }

  /**
   * The caller supplies the DateTime for the native call to fill; its native pointer is 0 if it is
   * null.
   */
  public void GetTimeOfEntry(DateTime dateTime) {
    TMW61850NativeJNI.ReportControlBuffered_GetTimeOfEntry(swigCPtr, this, DateTime.getCPtr(dateTime), dateTime);
  }

  public boolean SetTimeOfEntry(DateTime timeOfEntry) {
    return TMW61850NativeJNI.ReportControlBuffered_SetTimeOfEntry(swigCPtr, this, DateTime.getCPtr(timeOfEntry), timeOfEntry);
  }

  public ClientMMSErrorCode WriteTimeOfEntryToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControlBuffered_WriteTimeOfEntryToServer(swigCPtr, this));
  }

  public boolean IsEntryIDValid() {
    return TMW61850NativeJNI.ReportControlBuffered_IsEntryIDValid(swigCPtr, this);
  }

  public ByteArray GetEntryID() {
    long cPtr = TMW61850NativeJNI.ReportControlBuffered_GetEntryID(swigCPtr, this);
    // Non-owning wrap of the native entry ID; null when the pointer is 0.
    return (cPtr == 0) ? null : new ByteArray(cPtr, false);
  }

  public boolean SetEntryID(ByteArray octetString) {
    return TMW61850NativeJNI.ReportControlBuffered_SetEntryID(swigCPtr, this, ByteArray.getCPtr(octetString), octetString);
  }

  public ClientMMSErrorCode WriteEntryIDToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControlBuffered_WriteEntryIDToServer(swigCPtr, this));
  }

  private void GetEntryIDAsStringEx(String[] entryID) {
    TMW61850NativeJNI.ReportControlBuffered_GetEntryIDAsStringEx(swigCPtr, this, entryID);
  }

  /**
   * Counterpart of GetEntryIDAsString that takes the string form; the boolean is the native
   * result.
   */
  public boolean SetEntryIDFromString(String entryID) {
    return TMW61850NativeJNI.ReportControlBuffered_SetEntryIDFromString(swigCPtr, this, entryID);
  }

  public boolean HasResvTms() {
    return TMW61850NativeJNI.ReportControlBuffered_HasResvTms(swigCPtr, this);
  }

  public int GetResvTms() {
    return TMW61850NativeJNI.ReportControlBuffered_GetResvTms(swigCPtr, this);
  }

  public boolean SetResvTms(int resvTms) {
    return TMW61850NativeJNI.ReportControlBuffered_SetResvTms(swigCPtr, this, resvTms);
  }

  public ClientMMSErrorCode WriteResvTmsServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControlBuffered_WriteResvTmsServer(swigCPtr, this));
  }

  /**
	   Write Purge to BufBkr attribute to trigger buffer purge
	*/
  public ClientMMSErrorCode WritePurgeBufferToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControlBuffered_WritePurgeBufferToServer(swigCPtr, this));
  }

  public String GetFC() {
    return TMW61850NativeJNI.ReportControlBuffered_GetFC(swigCPtr, this);
  }

}
