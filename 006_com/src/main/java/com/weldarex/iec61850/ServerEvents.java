/*
 * Java peer of a native server-events object. swigCPtr holds the native address, and swigCMemOwn
 * says whether this object must free it. The no-argument constructor creates the native object,
 * takes ownership of it and connects the director, so native events call back into this object.
 * Each event method passes its own pointer plus every argument, both as a native address from that
 * type's getCPtr and as the Java object. It picks the plain native entry when the runtime class is
 * exactly ServerEvents. delete frees the native object only while it is owned, then zeroes the
 * pointer so later calls do nothing.
 */
package com.weldarex.iec61850;

/**
 * Server callbacks. A Java subclass overrides the events it handles; its native director routes
 * each native event to the override through the SwigDirector_ServerEvents methods of
 * TMW61850NativeJNI, and the events it does not override run the native base implementation.
 */
public class ServerEvents {
  /**
   * Native address that getCPtr hands to native calls; it becomes 0 once delete has run.
   */
  private transient long swigCPtr;
  /**
   * True while this Java object is the one that frees the native object; delete,
   * swigDirectorDisconnect and the ownership methods change it.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing native address; with cMemoryOwn true a later delete frees it, with false
   * freeing is left to the native side.
   */
  protected ServerEvents(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null ServerEvents maps to address 0, which the native side receives as a null pointer.
   */
  protected static long getCPtr(ServerEvents obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * When the collector finalizes this object, delete runs, so an owned native object that was
   * never deleted explicitly is still freed.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so the finalizer thread and a caller cannot both free the same native object.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      // When not owned, only the address is dropped and the native object stays alive for its
      // owner.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ServerEvents(swigCPtr);
      }
      // Zeroing the pointer makes repeated delete calls, including one from finalize, do nothing.
      swigCPtr = 0;
    }
  }

  /**
   * Clearing ownership first means the delete below only zeroes the pointer and never frees the
   * native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After this, delete and finalize leave the native object alive, and the native side is told of
   * the change with false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TMW61850NativeJNI.ServerEvents_change_ownership(this, swigCPtr, false);
  }

  /**
   * Reverse of swigReleaseOwnership: a later delete or finalize frees the native object, and the
   * native side is told with true.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TMW61850NativeJNI.ServerEvents_change_ownership(this, swigCPtr, true);
  }

  /**
   * A subclass goes to the SwigExplicitServerEvents entry, which runs the native base
   * implementation rather than routing back through the director into Java, so a super call from
   * an override does not loop.
   */
  public void OnPointChange(Server server, PointChangeInfo dataAtt) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnPointChange(swigCPtr, this, Server.getCPtr(server), server, PointChangeInfo.getCPtr(dataAtt), dataAtt); else TMW61850NativeJNI.ServerEvents_OnPointChangeSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, PointChangeInfo.getCPtr(dataAtt), dataAtt);
  }

  /**
   * The PointChangeInfo goes as its native address (0 when null) and as the Java object, like
   * every argument here.
   */
  public void OnClientChangedServerPoint(Server server, PointChangeInfo dataAtt) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnClientChangedServerPoint(swigCPtr, this, Server.getCPtr(server), server, PointChangeInfo.getCPtr(dataAtt), dataAtt); else TMW61850NativeJNI.ServerEvents_OnClientChangedServerPointSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, PointChangeInfo.getCPtr(dataAtt), dataAtt);
  }

  /**
   * Takes a DataAttribute instead of a PointChangeInfo; the dispatch rule does not change.
   */
  public void OnServerReadPoint(Server server, DataAttribute dataAtt) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnServerReadPoint(swigCPtr, this, Server.getCPtr(server), server, DataAttribute.getCPtr(dataAtt), dataAtt); else TMW61850NativeJNI.ServerEvents_OnServerReadPointSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, DataAttribute.getCPtr(dataAtt), dataAtt);
  }

  /**
   * Returns whatever boolean the chosen native entry returns; the reason array is passed to that
   * call as it is.
   */
  public boolean OnServerEvaluatePointChanged(Server server, DataAttribute dataAtt, int[] reason) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_OnServerEvaluatePointChanged(swigCPtr, this, Server.getCPtr(server), server, DataAttribute.getCPtr(dataAtt), dataAtt, reason) : TMW61850NativeJNI.ServerEvents_OnServerEvaluatePointChangedSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, DataAttribute.getCPtr(dataAtt), dataAtt, reason);
  }

  /**
   * The errorCode array goes to the native call unchanged, after the control point's address and
   * object, and the native boolean is returned.
   */
  public boolean SelectControl(Server server, ServerControlPoint point, int[] errorCode) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_SelectControl(swigCPtr, this, Server.getCPtr(server), server, ServerControlPoint.getCPtr(point), point, errorCode) : TMW61850NativeJNI.ServerEvents_SelectControlSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerControlPoint.getCPtr(point), point, errorCode);
  }

  /**
   * Void counterpart of SelectControl, with no errorCode array.
   */
  public void DeSelectControl(Server server, ServerControlPoint point) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_DeSelectControl(swigCPtr, this, Server.getCPtr(server), server, ServerControlPoint.getCPtr(point), point); else TMW61850NativeJNI.ServerEvents_DeSelectControlSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerControlPoint.getCPtr(point), point);
  }

  /**
   * Same arguments and return as SelectControl, through the OperateControl entries.
   */
  public boolean OperateControl(Server server, ServerControlPoint point, int[] errorCode) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_OperateControl(swigCPtr, this, Server.getCPtr(server), server, ServerControlPoint.getCPtr(point), point, errorCode) : TMW61850NativeJNI.ServerEvents_OperateControlSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerControlPoint.getCPtr(point), point, errorCode);
  }

  /**
   * Same arguments and return again, through the CancelControl entries.
   */
  public boolean CancelControl(Server server, ServerControlPoint point, int[] errorCode) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_CancelControl(swigCPtr, this, Server.getCPtr(server), server, ServerControlPoint.getCPtr(point), point, errorCode) : TMW61850NativeJNI.ServerEvents_CancelControlSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerControlPoint.getCPtr(point), point, errorCode);
  }

  /**
   * The connection goes as address and object and fileName as a Java string; the native boolean is
   * returned.
   */
  public boolean AllowFileUpload(Server server, ClientConnectInfo connection, String fileName) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_AllowFileUpload(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(connection), connection, fileName) : TMW61850NativeJNI.ServerEvents_AllowFileUploadSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(connection), connection, fileName);
  }

  /**
   * Same shape as AllowFileUpload, through the download entries.
   */
  public boolean AllowFileDownload(Server server, ClientConnectInfo connection, String fileName) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_AllowFileDownload(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(connection), connection, fileName) : TMW61850NativeJNI.ServerEvents_AllowFileDownloadSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(connection), connection, fileName);
  }

  /**
   * Same shape as AllowFileUpload, through the delete entries.
   */
  public boolean AllowFileDelete(Server server, ClientConnectInfo connection, String fileName) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_AllowFileDelete(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(connection), connection, fileName) : TMW61850NativeJNI.ServerEvents_AllowFileDeleteSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(connection), connection, fileName);
  }

  /**
   * spefication is forwarded unchanged in the place where the file methods pass fileName.
   */
  public boolean AllowDirectoryListing(Server server, ClientConnectInfo connection, String spefication) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_AllowDirectoryListing(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(connection), connection, spefication) : TMW61850NativeJNI.ServerEvents_AllowDirectoryListingSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(connection), connection, spefication);
  }

  /**
   * Returns the native boolean for the connecting client, whose connect info goes as address and
   * object.
   */
  public boolean OnClientConnecting(Server server, ClientConnectInfo clientConnectionInfo) {
    return getClass() == ServerEvents.class ? TMW61850NativeJNI.ServerEvents_OnClientConnecting(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(clientConnectionInfo), clientConnectionInfo) : TMW61850NativeJNI.ServerEvents_OnClientConnectingSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(clientConnectionInfo), clientConnectionInfo);
  }

  /**
   * Void counterpart of OnClientConnecting, taking the same connect info arguments.
   */
  public void OnClientDisconnected(Server server, ClientConnectInfo clientConnectionInfo) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnClientDisconnected(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(clientConnectionInfo), clientConnectionInfo); else TMW61850NativeJNI.ServerEvents_OnClientDisconnectedSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ClientConnectInfo.getCPtr(clientConnectionInfo), clientConnectionInfo);
  }

  /**
   * Takes only the server, which still goes as both address and object.
   */
  public void OnServerDisconnect(Server server) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnServerDisconnect(swigCPtr, this, Server.getCPtr(server), server); else TMW61850NativeJNI.ServerEvents_OnServerDisconnectSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server);
  }

  /**
   * ServerExtRefPointChangeInfo.getCPtr gives the subclass's own address, not the upcast address
   * held by its PointChangeInfo part.
   */
  public void OnExtRefPointChange(Server server, ServerExtRefPointChangeInfo dataAtt) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnExtRefPointChange(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(dataAtt), dataAtt); else TMW61850NativeJNI.ServerEvents_OnExtRefPointChangeSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(dataAtt), dataAtt);
  }

  /**
   * Same arguments as OnEndExtRefMsg and OnExtRefPointChange.
   */
  public void OnStartExtRefMsg(Server server, ServerExtRefPointChangeInfo msgInfo) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnStartExtRefMsg(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(msgInfo), msgInfo); else TMW61850NativeJNI.ServerEvents_OnStartExtRefMsgSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(msgInfo), msgInfo);
  }

  public void OnEndExtRefMsg(Server server, ServerExtRefPointChangeInfo msgInfo) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnEndExtRefMsg(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(msgInfo), msgInfo); else TMW61850NativeJNI.ServerEvents_OnEndExtRefMsgSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(msgInfo), msgInfo);
  }

  /**
   * Same argument shape as the ExtRef message events, through the GOOSE FCDA entries.
   */
  public void OnStartExtGOOSEFCDAPointChange(Server server, ServerExtRefPointChangeInfo msgInfo) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnStartExtGOOSEFCDAPointChange(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(msgInfo), msgInfo); else TMW61850NativeJNI.ServerEvents_OnStartExtGOOSEFCDAPointChangeSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(msgInfo), msgInfo);
  }

  public void OnEndExtGOOSEFCDAPointChange(Server server, ServerExtRefPointChangeInfo msgInfo) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnEndExtGOOSEFCDAPointChange(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(msgInfo), msgInfo); else TMW61850NativeJNI.ServerEvents_OnEndExtGOOSEFCDAPointChangeSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ServerExtRefPointChangeInfo.getCPtr(msgInfo), msgInfo);
  }

  /**
   * bufferOverflow and numEntries are passed as plain values after the report control's address
   * and object.
   */
  public void OnReportSentIndication(Server server, ReportControl rCB, boolean bufferOverflow, int numEntries) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnReportSentIndication(swigCPtr, this, Server.getCPtr(server), server, ReportControl.getCPtr(rCB), rCB, bufferOverflow, numEntries); else TMW61850NativeJNI.ServerEvents_OnReportSentIndicationSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, ReportControl.getCPtr(rCB), rCB, bufferOverflow, numEntries);
  }

  /**
   * transmitFailure is passed as a plain boolean after the GOOSE control's address and object.
   */
  public void OnGOOSEMessageSentIndication(Server server, GOOSEControl gCB, boolean transmitFailure) {
    if (getClass() == ServerEvents.class) TMW61850NativeJNI.ServerEvents_OnGOOSEMessageSentIndication(swigCPtr, this, Server.getCPtr(server), server, GOOSEControl.getCPtr(gCB), gCB, transmitFailure); else TMW61850NativeJNI.ServerEvents_OnGOOSEMessageSentIndicationSwigExplicitServerEvents(swigCPtr, this, Server.getCPtr(server), server, GOOSEControl.getCPtr(gCB), gCB, transmitFailure);
  }

  /**
   * The native object must exist and be owned before director_connect, since that call needs
   * swigCPtr. Without connecting, native events would not reach Java overrides.
   */
  public ServerEvents() {
    this(TMW61850NativeJNI.new_ServerEvents(), true);
    TMW61850NativeJNI.ServerEvents_director_connect(this, swigCPtr, true, true);
  }

}
