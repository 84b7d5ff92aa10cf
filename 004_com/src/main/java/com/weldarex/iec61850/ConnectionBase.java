package com.weldarex.iec61850;

/**
 * Base class that both the clients and server objects are derived from.
 *
 * It is a container for the full data model tree that is read from the client or server.
 */
public class ConnectionBase {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ConnectionBase(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ConnectionBase obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Same release rules as the other wrappers: ownership is cleared first, the pointer is zeroed,
   * and repeated calls do nothing.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ConnectionBase(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The wrapper is created without ownership, so deleting or collecting it never frees the native
   * model. A new wrapper is made on each call, and null is returned when the native side reports
   * no model.
   */
  public i61850RootNode Model() {
    long cPtr = TMW61850NativeJNI.ConnectionBase_Model(swigCPtr, this);
    return (cPtr == 0) ? null : new i61850RootNode(cPtr, false);
  }

  public boolean IsConnectionAliveAndReady() {
    return TMW61850NativeJNI.ConnectionBase_IsConnectionAliveAndReady(swigCPtr, this);
  }

  /**
   * Enables logging to a file on the client or server.  The file name is equal to the Connection Name and appended
   * with .log.  An example would be '127.0.0.1_102.log'.
   *
   * @param enable true = file gets created and transport layer events are logged.  false = logging is disabled and
   * file is closed.
   */
  public void EnableTPLogging(boolean enable) {
    TMW61850NativeJNI.ConnectionBase_EnableTPLogging(swigCPtr, this, enable);
  }

  public boolean IsTPLoggingEnabled() {
    return TMW61850NativeJNI.ConnectionBase_IsTPLoggingEnabled(swigCPtr, this);
  }

  /**
   * Converts the {@link ConnectionStatus} to a printable string
   *
   * @param status Status enum value to convert
   */
  public static String ConnectionStatusToString(ConnectionStatus status) {
    // A null status throws NullPointerException here, before any native call.
    return TMW61850NativeJNI.ConnectionBase_ConnectionStatusToString(status.swigValue());
  }

  /**
   * Static method to get the total # of IEC61850 servers running on a host.
   */
  public static int RunningServerCount() {
    return TMW61850NativeJNI.ConnectionBase_RunningServerCount();
  }

  /**
   * Static method to get the total # of IEC61850 client connections created
   */
  public static int RunningClientCount() {
    return TMW61850NativeJNI.ConnectionBase_RunningClientCount();
  }

  /**
   * Gets the Connection name. The client's name would be a concatenation of the local address and the local port.
   * The server's name would be a concatenation of the listen address and port.
   *
   * @param conBase Void Connection Base Pointer.
   */
  public static String GetConnectionName(ConnectionBase conBase) {
    // Static, so it works on any connection; a null conBase is passed as a zero pointer.
    return TMW61850NativeJNI.ConnectionBase_GetConnectionName(getCPtr(conBase), conBase);
  }

}
