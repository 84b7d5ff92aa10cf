/*
 * Extends the report control wrapper with the unbuffered variant's reservation flag, which can be
 * read, set and written to the server, plus its node type and functional constraint. Its own
 * native address sits beside the upcast one, and delete() frees this level before calling
 * ReportControl.delete().
 */
package com.weldarex.iec61850;

public class ReportControlUnBuffered extends ReportControl {
  private transient long swigCPtr;

  protected ReportControlUnBuffered(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.ReportControlUnBuffered_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ReportControlUnBuffered obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ReportControlUnBuffered(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public i61850NodeType GetNodeType() {
    return i61850NodeType.swigToEnum(TMW61850NativeJNI.ReportControlUnBuffered_GetNodeType(swigCPtr, this));
  }

  public boolean IsReserved() {
    return TMW61850NativeJNI.ReportControlUnBuffered_IsReserved(swigCPtr, this);
  }

  /**
   * Returns the native boolean result; WriteReserveToServer is the separate call that returns a
   * ClientMMSErrorCode.
   */
  public boolean Reserve(boolean resv) {
    return TMW61850NativeJNI.ReportControlUnBuffered_Reserve(swigCPtr, this, resv);
  }

  public ClientMMSErrorCode WriteReserveToServer() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.ReportControlUnBuffered_WriteReserveToServer(swigCPtr, this));
  }

  public String GetFC() {
    return TMW61850NativeJNI.ReportControlUnBuffered_GetFC(swigCPtr, this);
  }

}
