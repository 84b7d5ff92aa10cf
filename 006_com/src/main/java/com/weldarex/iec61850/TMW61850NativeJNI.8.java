package com.weldarex.iec61850;

public class TMW61850NativeJNI {
  public final static native void ClientEvents_ClientConnectionStatusSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, int status);
  public final static native void ClientEvents_OnControlBlockEnable(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnControlBlockEnableSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnControlBlockDisable(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnControlBlockDisableSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnSubscribe(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnSubscribeSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnUnSubscribe(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_OnUnSubscribeSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, long controlPtr, Control control);
  public final static native void ClientEvents_LogRead(long eventsPtr, ClientEvents events, long clientPtr, Client client, java.lang.String logName, long entryIdPtr, ByteArray entryId, long entryTimePtr, DateTime entryTime, long nodePtr, Node node, java.lang.String eventName, int eventType, int pcreason, java.lang.String errorMessage);
  public final static native void ClientEvents_LogReadSwigExplicitClientEvents(long eventsPtr, ClientEvents events, long clientPtr, Client client, java.lang.String logName, long entryIdPtr, ByteArray entryId, long entryTimePtr, DateTime entryTime, long nodePtr, Node node, java.lang.String eventName, int eventType, int pcreason, java.lang.String errorMessage);
  public final static native long new_ClientEvents();
  public final static native void ClientEvents_director_connect(ClientEvents obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void ClientEvents_change_ownership(ClientEvents obj, long cptr, boolean take_or_release);

  /**
   * Must run before any native method in this class is called; otherwise every native call fails
   * with UnsatisfiedLinkError.
   */
  public static void LoadTMW61850()
  {
    try {

      System.loadLibrary("TMW61850");
      
    } catch (UnsatisfiedLinkError e) {
      // A missing native library is treated as fatal: the message goes to stderr and the JVM exits
      // with status 1 instead of rethrowing.
      System.err.println("Native code library failed to load. \n" + e);
      System.exit(1);
    }
  }

  
  
  /**
   * Returns the Java subclass that matches the native node's reported type, so callers can
   * downcast; returns null when the native pointer is 0.
   */
  public static Node CreateNodeType( long lnode)
  {
    // The plain Node wrapper is created only to ask the native object for its type; it is built
    // with ownership false, so it never frees the native node.
    Node n = (lnode == 0) ? null : new Node(lnode, false);
    if (n != null)
    {
      // A type not listed here falls through to default and the caller receives the plain Node
      // wrapper, so new node types must be added here to get their subclass.
      switch (n.GetNodeType())
      {
      case ClientLN:
        // Releases the probe wrapper before a second wrapper is made over the same pointer;
        // because both wrappers are non-owning, the native node stays alive.
        n.delete();
        n = new ClientLN(lnode, false);
        break;
      case DataAttribute:
        n.delete();
        n = new DataAttribute(lnode, false);
        break;
      case DataObject:
        n.delete();
        n = new DataObject(lnode, false);
        break;
      case DataSet:
        n.delete();
        n = new DataSet(lnode, false);
        break;
      case DataSetMember:
        n.delete();
        n = new DataSetMember(lnode, false);
        break;
      case EnumType:
        n.delete();
        n = new EnumType(lnode, false);
        break;
      case ExtRef:
        n.delete();
        n = new ExtRef(lnode, false);
        break;
      case GOOSEControl:
        n.delete();
        n = new GOOSEControl(lnode, false);
        break;
      case IEDName:
        n.delete();
        n = new IEDName(lnode, false);
        break;
      case Inputs:
        n.delete();
        n = new Inputs(lnode, false);
        break;
      case Log:
        n.delete();
        n = new Log(lnode, false);
        break;
      case LogControl:
        n.delete();
        n = new LogControl(lnode, false);
        break;
      case LogicalDevice:
        n.delete();
        n = new LogicalDevice(lnode, false);
        break;
      case LogicalNode:
        n.delete();
        n = new LogicalNode(lnode, false);
        break;
      case LogicalNode0:
        n.delete();
        n = new LogicalNode0(lnode, false);
        break;
      case ProtNs:
        n.delete();
        n = new ProtNs(lnode, false);
        break;
      case ReportControlBuffered:
        n.delete();
        n = new ReportControlBuffered(lnode, false);
        break;
      case ReportControlUnBuffered:
        n.delete();
        n = new ReportControlUnBuffered(lnode, false);
        break;
      case RptEnabled:
        n.delete();
        n = new RptEnabled(lnode, false);
        break;
      case SettingControl:
        n.delete();
        n = new SettingControl(lnode, false);
        break;
      case i61850RootNode:
        n.delete();
        n = new i61850RootNode(lnode, false);
        break;
      default:
        break;
      }
    }

    return n;
  }

  /**
   * Returns the typed Control wrapper for a control block pointer, or null when the pointer is 0.
   */
  public static Control CreateControlType(long lnode)
  {
    Node n = (lnode == 0) ? null : new Node(lnode, false);
    if (n != null)
    {
      // Only the two report control kinds, GOOSE control and setting control are mapped. Any other
      // node type leaves n as a plain Node, and the cast on return then throws ClassCastException.
      if (n.GetNodeType() == i61850NodeType.ReportControlBuffered)
        n = new ReportControlBuffered(lnode, false);
      else if (n.GetNodeType() == i61850NodeType.ReportControlUnBuffered)
        n = new ReportControlUnBuffered(lnode, false);
      else if (n.GetNodeType() == i61850NodeType.GOOSEControl)
        n = new GOOSEControl(lnode, false);
      else if (n.GetNodeType() == i61850NodeType.SettingControl)
        n = new SettingControl(lnode, false);
    }
    // Unlike CreateNodeType, the probe wrapper is not deleted before it is replaced here.
    return (Control)n;
  }


  public final static native long Quality_SWIGUpcast(long objectRef);
  public final static native long ClientLN_SWIGUpcast(long objectRef);
  public final static native long Inputs_SWIGUpcast(long objectRef);
  public final static native long IEDName_SWIGUpcast(long objectRef);
  public final static native long DataAttribute_SWIGUpcast(long objectRef);
  public final static native long DataObject_SWIGUpcast(long objectRef);
  public final static native long LogicalNode_SWIGUpcast(long objectRef);
  public final static native long Control_SWIGUpcast(long objectRef);
  public final static native long DataSetControl_SWIGUpcast(long objectRef);
  public final static native long DataSetMember_SWIGUpcast(long objectRef);
  public final static native long DataSet_SWIGUpcast(long objectRef);
  public final static native long EnumType_SWIGUpcast(long objectRef);
  public final static native long i61850Base_SWIGUpcast(long objectRef);
  public final static native long i61850RootNode_SWIGUpcast(long objectRef);
  public final static native long ExtRef_SWIGUpcast(long objectRef);
  public final static native long GOOSEControl_SWIGUpcast(long objectRef);
  public final static native long LogControl_SWIGUpcast(long objectRef);
  public final static native long LogicalDevice_SWIGUpcast(long objectRef);
  public final static native long LogicalNode0_SWIGUpcast(long objectRef);
  public final static native long Log_SWIGUpcast(long objectRef);
  public final static native long ProtNs_SWIGUpcast(long objectRef);
  public final static native long RptEnabled_SWIGUpcast(long objectRef);
  public final static native long ReportControl_SWIGUpcast(long objectRef);
  public final static native long ReportControlBuffered_SWIGUpcast(long objectRef);
  public final static native long ReportControlUnBuffered_SWIGUpcast(long objectRef);
  public final static native long ServerExtRefPointChangeInfo_SWIGUpcast(long objectRef);
  public final static native long SettingControl_SWIGUpcast(long objectRef);
  public final static native long Server_SWIGUpcast(long objectRef);
  public final static native long Client_SWIGUpcast(long objectRef);

  /**
   * Called from native code; the integer trace level and category are turned into their enums with
   * swigToEnum before the Java handler sees them.
   */
  public static void SwigDirector_TMWBaseEvents_OnTrace(TMWBaseEvents jself, java.lang.String logRecipient, int msgClass, int msgType, java.lang.String msg) {
    jself.OnTrace(logRecipient, TMWBaseLibrary.TraceLevel.swigToEnum(msgClass), TMWBaseLibrary.TraceCategory.swigToEnum(msgType), msg);
  }

  /**
   * Every native pointer passed to a handler is wrapped with ownership false, so Java never frees
   * these objects. A pointer of 0 reaches the handler as null.
   */
  public static void SwigDirector_ServerEvents_OnPointChange(ServerEvents jself, long cptr, long dataAtt) {
    jself.OnPointChange((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new PointChangeInfo(dataAtt, false));
  }

  public static void SwigDirector_ServerEvents_OnClientChangedServerPoint(ServerEvents jself, long cptr, long dataAtt) {
    jself.OnClientChangedServerPoint((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new PointChangeInfo(dataAtt, false));
  }

  public static void SwigDirector_ServerEvents_OnServerReadPoint(ServerEvents jself, long cptr, long dataAtt) {
    jself.OnServerReadPoint((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new DataAttribute(dataAtt, false));
  }

  /**
   * reason is an int array of one element used as an out-parameter; the handler writes into it and
   * native code reads the value after the call returns.
   */
  public static boolean SwigDirector_ServerEvents_OnServerEvaluatePointChanged(ServerEvents jself, long cptr, long dataAtt, int[] reason) {
    return jself.OnServerEvaluatePointChanged((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new DataAttribute(dataAtt, false), reason);
  }

  /**
   * errorCode is an out-parameter the handler fills when it rejects the select; the boolean result
   * tells native code whether the select was accepted.
   */
  public static boolean SwigDirector_ServerEvents_SelectControl(ServerEvents jself, long cptr, long point, int[] errorCode) {
    return jself.SelectControl((cptr == 0) ? null : new Server(cptr, false), (point == 0) ? null : new ServerControlPoint(point, false), errorCode);
  }

  public static void SwigDirector_ServerEvents_DeSelectControl(ServerEvents jself, long cptr, long point) {
    jself.DeSelectControl((cptr == 0) ? null : new Server(cptr, false), (point == 0) ? null : new ServerControlPoint(point, false));
  }

  public static boolean SwigDirector_ServerEvents_OperateControl(ServerEvents jself, long cptr, long point, int[] errorCode) {
    return jself.OperateControl((cptr == 0) ? null : new Server(cptr, false), (point == 0) ? null : new ServerControlPoint(point, false), errorCode);
  }

  public static boolean SwigDirector_ServerEvents_CancelControl(ServerEvents jself, long cptr, long point, int[] errorCode) {
    return jself.CancelControl((cptr == 0) ? null : new Server(cptr, false), (point == 0) ? null : new ServerControlPoint(point, false), errorCode);
  }

  /**
   * The boolean result tells native code whether the named file operation is allowed for this
   * client connection.
   */
  public static boolean SwigDirector_ServerEvents_AllowFileUpload(ServerEvents jself, long cptr, long connection, java.lang.String fileName) {
    return jself.AllowFileUpload((cptr == 0) ? null : new Server(cptr, false), (connection == 0) ? null : new ClientConnectInfo(connection, false), fileName);
  }

  public static boolean SwigDirector_ServerEvents_AllowFileDownload(ServerEvents jself, long cptr, long connection, java.lang.String fileName) {
    return jself.AllowFileDownload((cptr == 0) ? null : new Server(cptr, false), (connection == 0) ? null : new ClientConnectInfo(connection, false), fileName);
  }

  public static boolean SwigDirector_ServerEvents_AllowFileDelete(ServerEvents jself, long cptr, long connection, java.lang.String fileName) {
    return jself.AllowFileDelete((cptr == 0) ? null : new Server(cptr, false), (connection == 0) ? null : new ClientConnectInfo(connection, false), fileName);
  }

  public static boolean SwigDirector_ServerEvents_AllowDirectoryListing(ServerEvents jself, long cptr, long connection, java.lang.String spefication) {
    return jself.AllowDirectoryListing((cptr == 0) ? null : new Server(cptr, false), (connection == 0) ? null : new ClientConnectInfo(connection, false), spefication);
  }

  /**
   * Returning false from the handler refuses the incoming client connection.
   */
  public static boolean SwigDirector_ServerEvents_OnClientConnecting(ServerEvents jself, long cptr, long clientConnectionInfo) {
    return jself.OnClientConnecting((cptr == 0) ? null : new Server(cptr, false), (clientConnectionInfo == 0) ? null : new ClientConnectInfo(clientConnectionInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnClientDisconnected(ServerEvents jself, long cptr, long clientConnectionInfo) {
    jself.OnClientDisconnected((cptr == 0) ? null : new Server(cptr, false), (clientConnectionInfo == 0) ? null : new ClientConnectInfo(clientConnectionInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnServerDisconnect(ServerEvents jself, long cptr) {
    jself.OnServerDisconnect((cptr == 0) ? null : new Server(cptr, false));
  }

  public static void SwigDirector_ServerEvents_OnExtRefPointChange(ServerEvents jself, long cptr, long dataAtt) {
    jself.OnExtRefPointChange((cptr == 0) ? null : new Server(cptr, false), (dataAtt == 0) ? null : new ServerExtRefPointChangeInfo(dataAtt, false));
  }

  public static void SwigDirector_ServerEvents_OnStartExtRefMsg(ServerEvents jself, long cptr, long msgInfo) {
    jself.OnStartExtRefMsg((cptr == 0) ? null : new Server(cptr, false), (msgInfo == 0) ? null : new ServerExtRefPointChangeInfo(msgInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnEndExtRefMsg(ServerEvents jself, long cptr, long msgInfo) {
    jself.OnEndExtRefMsg((cptr == 0) ? null : new Server(cptr, false), (msgInfo == 0) ? null : new ServerExtRefPointChangeInfo(msgInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnStartExtGOOSEFCDAPointChange(ServerEvents jself, long cptr, long msgInfo) {
    jself.OnStartExtGOOSEFCDAPointChange((cptr == 0) ? null : new Server(cptr, false), (msgInfo == 0) ? null : new ServerExtRefPointChangeInfo(msgInfo, false));
  }

  public static void SwigDirector_ServerEvents_OnEndExtGOOSEFCDAPointChange(ServerEvents jself, long cptr, long msgInfo) {
    jself.OnEndExtGOOSEFCDAPointChange((cptr == 0) ? null : new Server(cptr, false), (msgInfo == 0) ? null : new ServerExtRefPointChangeInfo(msgInfo, false));
  }

  /**
   * numEntries and bufferOverflow are passed through unchanged from the native report send.
   */
  public static void SwigDirector_ServerEvents_OnReportSentIndication(ServerEvents jself, long cptr, long rCB, boolean bufferOverflow, int numEntries) {
    jself.OnReportSentIndication((cptr == 0) ? null : new Server(cptr, false), (rCB == 0) ? null : new ReportControl(rCB, false), bufferOverflow, numEntries);
  }

  public static void SwigDirector_ServerEvents_OnGOOSEMessageSentIndication(ServerEvents jself, long cptr, long gCB, boolean transmitFailure) {
    jself.OnGOOSEMessageSentIndication((cptr == 0) ? null : new Server(cptr, false), (gCB == 0) ? null : new GOOSEControl(gCB, false), transmitFailure);
  }

  public static void SwigDirector_ClientEvents_OnPointChange(ClientEvents jself, long cptr, long pci) {
    jself.OnPointChange((cptr == 0) ? null : new Client(cptr, false), (pci == 0) ? null : new PointChangeInfo(pci, false));
  }

  public static void SwigDirector_ClientEvents_ClientOperationalEventFunc(ClientEvents jself, long cptr, long node, int eventType, java.lang.String info) {
    // The node pointer goes through CreateNodeType so the handler receives the matching Node
    // subclass, or null for 0.
    jself.ClientOperationalEventFunc((cptr == 0) ? null : new Client(cptr, false), CreateNodeType( node), ClientOperationalEventType.swigToEnum(eventType), info);
  }

  public static void SwigDirector_ClientEvents_ClientRequestMessageFunc(ClientEvents jself, long cptr, long nodeRef, java.lang.String msgString, int messageType, int error, java.lang.String scl) {
    jself.ClientRequestMessageFunc((cptr == 0) ? null : new Client(cptr, false), CreateNodeType( nodeRef), msgString, ClientRequestMessageType.swigToEnum(messageType), ClientMMSErrorCode.swigToEnum(error), scl);
  }

  public static void SwigDirector_ClientEvents_ClientLastApplicationErrorFunc(ClientEvents jself, long cptr, long nodeRef, int error, int addCause, long ctlNum, int originatorCategory, java.lang.String originatorID) {
    jself.ClientLastApplicationErrorFunc((cptr == 0) ? null : new Client(cptr, false), CreateNodeType( nodeRef), LastApplError.swigToEnum(error), AddCause.swigToEnum(addCause), ctlNum, originatorCategory, originatorID);
  }

  public static void SwigDirector_ClientEvents_ClientCommandTerminationFunc(ClientEvents jself, long cptr, long nodeRef, boolean positive, int lastApp_error, int lastApp_addCause, long lastApp_ctlNum, int lastApp_originatorCategory, java.lang.String lastApp_originatorID, long cmdTerm_ctlNum, int cmdTerm_originatorCategory, java.lang.String cmdTerm_originatorID, long cmdTerm_ctlVal, boolean cmdTerm_unsuccessfulCmd, long cmdTerm_timeStamp, long cmdTerm_interlockCheck) {
    // cmdTerm_ctlVal, cmdTerm_timeStamp and cmdTerm_interlockCheck are wrapped without a 0 check,
    // so the handler always gets non-null Value and DateTime objects even when the native pointer
    // is 0.
    jself.ClientCommandTerminationFunc((cptr == 0) ? null : new Client(cptr, false), CreateNodeType( nodeRef), positive, LastApplError.swigToEnum(lastApp_error), AddCause.swigToEnum(lastApp_addCause), lastApp_ctlNum, lastApp_originatorCategory, lastApp_originatorID, cmdTerm_ctlNum, cmdTerm_originatorCategory, cmdTerm_originatorID, new Value(cmdTerm_ctlVal, false), cmdTerm_unsuccessfulCmd, new DateTime(cmdTerm_timeStamp, false), new Value(cmdTerm_interlockCheck, false));
  }

  public static void SwigDirector_ClientEvents_OnClientPointChange(ClientEvents jself, long cptr, long pci) {
    jself.OnClientPointChange((cptr == 0) ? null : new Client(cptr, false), (pci == 0) ? null : new ClientPointChangeInfo(pci, false));
  }

  public static void SwigDirector_ClientEvents_OnStartClientPointChange(ClientEvents jself, long cptr, long pci) {
    jself.OnStartClientPointChange((cptr == 0) ? null : new Client(cptr, false), (pci == 0) ? null : new ClientPointChangeInfo(pci, false));
  }

  public static void SwigDirector_ClientEvents_OnEndClientPointChange(ClientEvents jself, long cptr, long pci) {
    jself.OnEndClientPointChange((cptr == 0) ? null : new Client(cptr, false), (pci == 0) ? null : new ClientPointChangeInfo(pci, false));
  }

  public static void SwigDirector_ClientEvents_OnStartClientFCDAPointChange(ClientEvents jself, long cptr, long fcda) {
    jself.OnStartClientFCDAPointChange((cptr == 0) ? null : new Client(cptr, false), (fcda == 0) ? null : new ClientPointChangeInfo(fcda, false));
  }

  public static void SwigDirector_ClientEvents_OnEndClientFCDAPointChange(ClientEvents jself, long cptr, long fcda) {
    jself.OnEndClientFCDAPointChange((cptr == 0) ? null : new Client(cptr, false), (fcda == 0) ? null : new ClientPointChangeInfo(fcda, false));
  }

  public static void SwigDirector_ClientEvents_ClientConnectionStatus(ClientEvents jself, long cptr, int status) {
    jself.ClientConnectionStatus((cptr == 0) ? null : new Client(cptr, false), ConnectionStatus.swigToEnum(status));
  }

  public static void SwigDirector_ClientEvents_OnControlBlockEnable(ClientEvents jself, long cptr, long control) {
    // The control pointer goes through CreateControlType, which throws ClassCastException if the
    // node is not one of the four mapped control types.
    jself.OnControlBlockEnable((cptr == 0) ? null : new Client(cptr, false), CreateControlType( control));
  }

  public static void SwigDirector_ClientEvents_OnControlBlockDisable(ClientEvents jself, long cptr, long control) {
    jself.OnControlBlockDisable((cptr == 0) ? null : new Client(cptr, false), CreateControlType( control));
  }

  public static void SwigDirector_ClientEvents_OnSubscribe(ClientEvents jself, long cptr, long control) {
    jself.OnSubscribe((cptr == 0) ? null : new Client(cptr, false), CreateControlType( control));
  }

  public static void SwigDirector_ClientEvents_OnUnSubscribe(ClientEvents jself, long cptr, long control) {
    jself.OnUnSubscribe((cptr == 0) ? null : new Client(cptr, false), CreateControlType( control));
  }

  public static void SwigDirector_ClientEvents_LogRead(ClientEvents jself, long cptr, java.lang.String logName, long entryID, long entryTime, long pNode, java.lang.String eventName, int eventType, int pcreason, java.lang.String errorMessage) {
    // entryID and entryTime are wrapped without a null check, unlike pNode, which becomes null
    // when it is 0.
    jself.LogRead((cptr == 0) ? null : new Client(cptr, false), logName, new ByteArray(entryID, false), new DateTime(entryTime, false), CreateNodeType( pNode), eventName, Client.LogEventType.swigToEnum(eventType), ClientPointChangeInfo.PointChangeReason.swigToEnum(pcreason), errorMessage);
  }

  private final static native void swig_module_init();
}
