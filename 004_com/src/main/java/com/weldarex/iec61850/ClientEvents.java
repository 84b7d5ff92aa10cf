/*
 * Java proxy for a native client event handler that native code calls back into, so subclasses can
 * override the callbacks to receive point changes, connection status, control block, subscription
 * and log events. The proxy holds two pieces of state: the native address and a flag saying
 * whether Java frees it. The constructor allocates the native object and then connects this Java
 * object as its director. Each callback method forwards its arguments to JNI by turning wrapper
 * objects into native addresses and enums into integer values. The runtime class decides whether
 * the virtual native entry or the explicit base implementation is called.
 */
package com.weldarex.iec61850;

/**
*  The SWIG wrapper interface for the client event handling class.
*/
public class ClientEvents {
  /**
   * Address of the native object, or zero once delete() has run; zeroing it is what keeps native
   * memory from being released a second time.
   */
  private transient long swigCPtr;
  /**
   * True only when this proxy must free the native object; delete() and the ownership methods
   * change it.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing native pointer without allocating anything, and cMemoryOwn decides whether
   * delete() will later free it.
   */
  protected ClientEvents(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps a null proxy to 0 so JNI calls receive a null native pointer instead of throwing.
   */
  protected static long getCPtr(ClientEvents obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Fallback release when the object is garbage collected; after an explicit delete() the pointer
   * is already zero and this does nothing.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two callers, such as user code and the finalizer, cannot both see a nonzero
   * pointer and free it twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      // A non-owning proxy skips the native destructor and only forgets its pointer.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_ClientEvents(swigCPtr);
      }
      // From here on every forwarding call passes 0 as the native address.
      swigCPtr = 0;
    }
  }

  /**
   * Clearing ownership before delete() means only the pointer is dropped and the native destructor
   * is not called.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Java stops freeing the native object, and change_ownership with false tells the native side
   * the same, so the object outlives this proxy's delete().
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TMW61850NativeJNI.ClientEvents_change_ownership(this, swigCPtr, false);
  }

  /**
   * Reverse of swigReleaseOwnership: delete() and the finalizer will free the native object again.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TMW61850NativeJNI.ClientEvents_change_ownership(this, swigCPtr, true);
  }

  /**
   * For a subclass that overrides this method and calls super, getClass() is the subclass, so the
   * explicit variant runs the native base behaviour instead of dispatching back into the Java
   * override, which would recurse without end.
   */
  public void OnPointChange(Client client, PointChangeInfo pci) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnPointChange(swigCPtr, this, Client.getCPtr(client), client, PointChangeInfo.getCPtr(pci), pci); else TMW61850NativeJNI.ClientEvents_OnPointChangeSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, PointChangeInfo.getCPtr(pci), pci);
  }

  /**
   * eventType is sent as its swigValue() integer, so a null eventType throws NullPointerException
   * before reaching native code.
   */
  public void ClientOperationalEventFunc(Client firedFrom, Node node, ClientOperationalEventType eventType, String msg) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_ClientOperationalEventFunc(swigCPtr, this, Client.getCPtr(firedFrom), firedFrom, Node.getCPtr(node), node, eventType.swigValue(), msg); else TMW61850NativeJNI.ClientEvents_ClientOperationalEventFuncSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(firedFrom), firedFrom, Node.getCPtr(node), node, eventType.swigValue(), msg);
  }

  /**
   * Both enum arguments are converted to integers with swigValue(); null for either fails before
   * the native call.
   */
  public void ClientRequestMessageFunc(Client firedFrom, Node node, String contextMessage, ClientRequestMessageType type, ClientMMSErrorCode mmsErrorCode, String msg) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_ClientRequestMessageFunc(swigCPtr, this, Client.getCPtr(firedFrom), firedFrom, Node.getCPtr(node), node, contextMessage, type.swigValue(), mmsErrorCode.swigValue(), msg); else TMW61850NativeJNI.ClientEvents_ClientRequestMessageFuncSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(firedFrom), firedFrom, Node.getCPtr(node), node, contextMessage, type.swigValue(), mmsErrorCode.swigValue(), msg);
  }

  /**
   * ctlNum, orCat and orIdent pass through unchanged, while the two enums become integers.
   */
  public void ClientLastApplicationErrorFunc(Client firedFrom, Node node, LastApplError lastAppError, AddCause addCause, long ctlNum, int orCat, String orIdent) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_ClientLastApplicationErrorFunc(swigCPtr, this, Client.getCPtr(firedFrom), firedFrom, Node.getCPtr(node), node, lastAppError.swigValue(), addCause.swigValue(), ctlNum, orCat, orIdent); else TMW61850NativeJNI.ClientEvents_ClientLastApplicationErrorFuncSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(firedFrom), firedFrom, Node.getCPtr(node), node, lastAppError.swigValue(), addCause.swigValue(), ctlNum, orCat, orIdent);
  }

  /**
   * Value and DateTime arguments travel as both native address and proxy object, and null proxies
   * become address 0 through getCPtr; the two enums still must not be null.
   */
  public void ClientCommandTerminationFunc(Client firedFrom, Node node, boolean success, LastApplError lastApp_error, AddCause lastApp_addCause, long lastApp_ctlNum, int lastApp_orCat, String lastApp_orIdent, long cmdTerm_ctlNum, int cmdTerm_orCat, String cmdTerm_orIdent, Value cmdTerm_ctlValue, boolean cmdTerm_test, DateTime cmdTerm_timeStamp, Value cmdTerm_check) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_ClientCommandTerminationFunc(swigCPtr, this, Client.getCPtr(firedFrom), firedFrom, Node.getCPtr(node), node, success, lastApp_error.swigValue(), lastApp_addCause.swigValue(), lastApp_ctlNum, lastApp_orCat, lastApp_orIdent, cmdTerm_ctlNum, cmdTerm_orCat, cmdTerm_orIdent, Value.getCPtr(cmdTerm_ctlValue), cmdTerm_ctlValue, cmdTerm_test, DateTime.getCPtr(cmdTerm_timeStamp), cmdTerm_timeStamp, Value.getCPtr(cmdTerm_check), cmdTerm_check); else TMW61850NativeJNI.ClientEvents_ClientCommandTerminationFuncSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(firedFrom), firedFrom, Node.getCPtr(node), node, success, lastApp_error.swigValue(), lastApp_addCause.swigValue(), lastApp_ctlNum, lastApp_orCat, lastApp_orIdent, cmdTerm_ctlNum, cmdTerm_orCat, cmdTerm_orIdent, Value.getCPtr(cmdTerm_ctlValue), cmdTerm_ctlValue, cmdTerm_test, DateTime.getCPtr(cmdTerm_timeStamp), cmdTerm_timeStamp, Value.getCPtr(cmdTerm_check), cmdTerm_check);
  }

  /**
   * Same dispatch rule as OnPointChange, with a ClientPointChangeInfo proxy passed by address.
   */
  public void OnClientPointChange(Client client, ClientPointChangeInfo pci) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnClientPointChange(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci); else TMW61850NativeJNI.ClientEvents_OnClientPointChangeSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci);
  }

  /**
   * Forwards unchanged; the Start and End variants share the argument shape of
   * OnClientPointChange.
   */
  public void OnStartClientPointChange(Client client, ClientPointChangeInfo pci) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnStartClientPointChange(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci); else TMW61850NativeJNI.ClientEvents_OnStartClientPointChangeSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci);
  }

  public void OnEndClientPointChange(Client client, ClientPointChangeInfo pci) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnEndClientPointChange(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci); else TMW61850NativeJNI.ClientEvents_OnEndClientPointChangeSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci);
  }

  /**
   * FCDA start and end callbacks use the same client and point change arguments.
   */
  public void OnStartClientFCDAPointChange(Client client, ClientPointChangeInfo pci) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnStartClientFCDAPointChange(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci); else TMW61850NativeJNI.ClientEvents_OnStartClientFCDAPointChangeSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci);
  }

  public void OnEndClientFCDAPointChange(Client client, ClientPointChangeInfo pci) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnEndClientFCDAPointChange(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci); else TMW61850NativeJNI.ClientEvents_OnEndClientFCDAPointChangeSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, ClientPointChangeInfo.getCPtr(pci), pci);
  }

  /**
   * status becomes its integer swigValue() before crossing to native code.
   */
  public void ClientConnectionStatus(Client cc, ConnectionStatus status) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_ClientConnectionStatus(swigCPtr, this, Client.getCPtr(cc), cc, status.swigValue()); else TMW61850NativeJNI.ClientEvents_ClientConnectionStatusSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(cc), cc, status.swigValue());
  }

  /**
   * Control is passed by native address and proxy, like the client.
   */
  public void OnControlBlockEnable(Client client, Control control) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnControlBlockEnable(swigCPtr, this, Client.getCPtr(client), client, Control.getCPtr(control), control); else TMW61850NativeJNI.ClientEvents_OnControlBlockEnableSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, Control.getCPtr(control), control);
  }

  public void OnControlBlockDisable(Client client, Control control) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnControlBlockDisable(swigCPtr, this, Client.getCPtr(client), client, Control.getCPtr(control), control); else TMW61850NativeJNI.ClientEvents_OnControlBlockDisableSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, Control.getCPtr(control), control);
  }

  /**
   * Subscribe and unsubscribe share the control block callbacks' argument shape.
   */
  public void OnSubscribe(Client client, Control control) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnSubscribe(swigCPtr, this, Client.getCPtr(client), client, Control.getCPtr(control), control); else TMW61850NativeJNI.ClientEvents_OnSubscribeSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, Control.getCPtr(control), control);
  }

  public void OnUnSubscribe(Client client, Control control) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_OnUnSubscribe(swigCPtr, this, Client.getCPtr(client), client, Control.getCPtr(control), control); else TMW61850NativeJNI.ClientEvents_OnUnSubscribeSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, Control.getCPtr(control), control);
  }

  /**
   * Both nested enum types, Client.LogEventType and ClientPointChangeInfo.PointChangeReason, are
   * sent as integers, and entryID goes as a ByteArray address.
   */
  public void LogRead(Client client, String logName, ByteArray entryID, DateTime entryTime, Node pNode, String eventName, Client.LogEventType eventType, ClientPointChangeInfo.PointChangeReason pcreason, String errorMessage) {
    if (getClass() == ClientEvents.class) TMW61850NativeJNI.ClientEvents_LogRead(swigCPtr, this, Client.getCPtr(client), client, logName, ByteArray.getCPtr(entryID), entryID, DateTime.getCPtr(entryTime), entryTime, Node.getCPtr(pNode), pNode, eventName, eventType.swigValue(), pcreason.swigValue(), errorMessage); else TMW61850NativeJNI.ClientEvents_LogReadSwigExplicitClientEvents(swigCPtr, this, Client.getCPtr(client), client, logName, ByteArray.getCPtr(entryID), entryID, DateTime.getCPtr(entryTime), entryTime, Node.getCPtr(pNode), pNode, eventName, eventType.swigValue(), pcreason.swigValue(), errorMessage);
  }

  /**
   * Creates and owns a fresh native object, then connects this instance as its director; the
   * connect call must follow this(...) because it needs swigCPtr already set.
   */
  public ClientEvents() {
    this(TMW61850NativeJNI.new_ClientEvents(), true);
    TMW61850NativeJNI.ClientEvents_director_connect(this, swigCPtr, true, true);
  }

}
