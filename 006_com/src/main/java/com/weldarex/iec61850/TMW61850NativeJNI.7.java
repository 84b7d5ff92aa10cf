package com.weldarex.iec61850;

/**
 * Native JNI bindings for IED configuration options, the server and client objects,
 * and their event callbacks.
 */
public class TMW61850NativeJNI {
  /**
   * Each binding takes the native address as a long, followed by the Java wrapper that owns it.
   * Passing the wrapper keeps it reachable for the whole call, so its finalizer or delete cannot
   * free the native object mid-call.
   */
  public final static native String XMLReadOptions_IEDConfig_m_serverIEDName_get(long jarg1, XMLReadOptions.IEDConfig jarg1_);
  public final static native void XMLReadOptions_IEDConfig_m_serverAccessPointName_set(long jarg1, XMLReadOptions.IEDConfig jarg1_, String jarg2);
  public final static native String XMLReadOptions_IEDConfig_m_serverAccessPointName_get(long jarg1, XMLReadOptions.IEDConfig jarg1_);
  public final static native void XMLReadOptions_IEDConfig_m_clientIEDName_set(long jarg1, XMLReadOptions.IEDConfig jarg1_, String jarg2);
  public final static native String XMLReadOptions_IEDConfig_m_clientIEDName_get(long jarg1, XMLReadOptions.IEDConfig jarg1_);
  public final static native void XMLReadOptions_IEDConfig_m_clientAccessPointName_set(long jarg1, XMLReadOptions.IEDConfig jarg1_, String jarg2);
  public final static native String XMLReadOptions_IEDConfig_m_clientAccessPointName_get(long jarg1, XMLReadOptions.IEDConfig jarg1_);
  /**
   * Returns the address of a newly allocated native IEDConfig. Whoever owns that address must pass
   * it to delete_XMLReadOptions_IEDConfig exactly once, and never use it afterwards.
   */
  public final static native long new_XMLReadOptions_IEDConfig();
  public final static native void delete_XMLReadOptions_IEDConfig(long jarg1);
  /**
   * Returns the address of a new native Server. Free it with delete_Server exactly once, and only
   * after no callback can still reach it.
   */
  public final static native long new_Server();
  public final static native void delete_Server(long jarg1);
  /**
   * The configuration address returned here belongs to the Server. Nothing in these bindings frees
   * it separately, so do not use it after delete_Server.
   */
  public final static native long Server_GetConfiguration(long jarg1, Server jarg1_);
  /**
   * Takes the SCL path and read options, so it loads and starts in one call. The two-step path is
   * Server_LoadFromSCL followed by Server_StartLoadedServer.
   */
  public final static native boolean Server_StartServer(long jarg1, Server jarg1_, String jarg2, long jarg3, XMLReadOptions jarg3_);
  public final static native boolean Server_LoadFromSCL(long jarg1, Server jarg1_, String jarg2, long jarg3, XMLReadOptions jarg3_);
  /**
   * Starts whatever an earlier Server_LoadFromSCL put in place. The boolean reports success.
   */
  public final static native boolean Server_StartLoadedServer(long jarg1, Server jarg1_);
  public final static native void Server_StopLoadedServer(long jarg1, Server jarg1_);
  public final static native void Server_Disconnect(long jarg1, Server jarg1_);
  public final static native void Server_AbortAllClientConnections(long jarg1, Server jarg1_);
  /**
   * StartTransaction and EndTransaction form a pair, and IsInTransaction reports whether a pair is
   * currently open. Each returns a boolean, so a caller can see a failed begin or end.
   */
  public final static native boolean Server_StartTransaction(long jarg1, Server jarg1_);
  public final static native boolean Server_EndTransaction(long jarg1, Server jarg1_);
  public final static native boolean Server_IsInTransaction(long jarg1, Server jarg1_);
  public final static native String Server_GetFileServicesRootDirectory(long jarg1, Server jarg1_);
  public final static native void Server_SetFileServicesRootDirectory(long jarg1, Server jarg1_, String jarg2);
  public final static native void Server_RemoveAllDeletedDataSets(long jarg1, Server jarg1_);
  public final static native long Server_GetControlsEx(long jarg1, Server jarg1_);
  /**
   * The three booleans and the int map positionally to native parameters. Keep the argument order
   * exactly as declared.
   */
  public final static native void Server_SetAllTimestampQualities(long jarg1, Server jarg1_, boolean jarg2, boolean jarg3, boolean jarg4, int jarg5);
  /**
   * Only the native address of the events object crosses this boundary. The Java ServerEvents must
   * stay reachable while registered, or its callbacks lose their target.
   */
  public final static native void Server_RegisterServerEvents(long jarg1, Server jarg1_, long jarg2, ServerEvents jarg2_);
  /**
   * Returns the address of a new native Client. Free it with delete_Client exactly once.
   */
  public final static native long new_Client();
  public final static native void delete_Client(long jarg1);
  public final static native boolean Client_IsConnectionAliveAndReady(long jarg1, Client jarg1_);
  public final static native long Client_GetConfiguration(long jarg1, Client jarg1_);
  public final static native boolean Client_LoadFromSCL(long jarg1, Client jarg1_, String jarg2, long jarg3, XMLReadOptions jarg3_);
  /**
   * Connect and ConnectBlocking return int status codes rather than booleans. Callers must check
   * the code, because a failure is not reported as an exception.
   */
  public final static native int Client_Connect(long jarg1, Client jarg1_);
  public final static native boolean Client_IECGooseOpened(long jarg1, Client jarg1_);
  public final static native int Client_ConnectBlocking(long jarg1, Client jarg1_);
  public final static native void Client_Disconnect(long jarg1, Client jarg1_);
  public final static native int Client_ReadAllControlBlocks(long jarg1, Client jarg1_);
  public final static native void Client_UpdateAvailableDataSets(long jarg1, Client jarg1_);
  public final static native int Client_DoGI(long jarg1, Client jarg1_, long jarg2, ReportControl jarg2_);
  public final static native int Client_ReserveReportControlBlock(long jarg1, Client jarg1_, long jarg2, ReportControlUnBuffered jarg2_, boolean jarg3);
  public final static native int Client_ResvTmwsReportControlBlock(long jarg1, Client jarg1_, long jarg2, ReportControlBuffered jarg2_, int jarg3);
  public final static native int Client_EnableReportBlock(long jarg1, Client jarg1_, long jarg2, ReportControl jarg2_);
  public final static native int Client_PurgeReportBlock(long jarg1, Client jarg1_, long jarg2, ReportControlBuffered jarg2_);
  public final static native int Client_DisableReportBlock(long jarg1, Client jarg1_, long jarg2, ReportControl jarg2_);
  public final static native boolean Client_VerifyDataSetDefinition(long jarg1, Client jarg1_, long jarg2, DataSet jarg2_);
  public final static native int Client_SubscribeToGooseBlock(long jarg1, Client jarg1_, long jarg2, GOOSEControl jarg2_);
  public final static native int Client_UnSubscribeGooseBlock(long jarg1, Client jarg1_, long jarg2, GOOSEControl jarg2_);
  public final static native int Client_EnableLogBlock(long jarg1, Client jarg1_, long jarg2, LogControl jarg2_);
  public final static native int Client_DisableLogBlock(long jarg1, Client jarg1_, long jarg2, LogControl jarg2_);
  public final static native int Client_QueryLogByTime(long jarg1, Client jarg1_, long jarg2, Log jarg2_, long jarg3, DateTime jarg3_, long jarg4, DateTime jarg4_);
  public final static native int Client_QueryLogAfter(long jarg1, Client jarg1_, long jarg2, Log jarg2_, long jarg3, DateTime jarg3_, long jarg4, ByteArray jarg4_);
  /**
   * The __SWIG_0 and __SWIG_1 suffixes tell apart two native overloads of the same name. Variant 0
   * takes an extra String argument and variant 1 omits it. The same scheme applies to
   * ReadNodeBlocking, WriteNode and WriteNodeNonBlocking.
   */
  public final static native int Client_ReadNode__SWIG_0(long jarg1, Client jarg1_, long jarg2, Node jarg2_, String jarg3);
  public final static native int Client_ReadNode__SWIG_1(long jarg1, Client jarg1_, long jarg2, Node jarg2_);
  public final static native int Client_ReadNodeBlocking__SWIG_0(long jarg1, Client jarg1_, long jarg2, Node jarg2_, String jarg3);
  public final static native int Client_ReadNodeBlocking__SWIG_1(long jarg1, Client jarg1_, long jarg2, Node jarg2_);
  public final static native int Client_ReadNodeArrayEx(long jarg1, Client jarg1_, long jarg2, NodeArray jarg2_, String jarg3);
  public final static native int Client_WriteNodeArray(long jarg1, Client jarg1_, long jarg2, NodeArray jarg2_, String jarg3);
  public final static native int Client_WriteNode__SWIG_0(long jarg1, Client jarg1_, long jarg2, Node jarg2_, String jarg3);
  public final static native int Client_WriteNode__SWIG_1(long jarg1, Client jarg1_, long jarg2, Node jarg2_);
  /**
   * The int[] argument is the slot through which native code can hand back a value. Pass an array
   * with at least one element. The same holds for every int[] parameter in this class.
   */
  public final static native int Client_WriteMMSPathBlockingEx(long jarg1, Client jarg1_, String jarg2, String jarg3, long jarg4, Value jarg4_, int[] jarg5);
  public final static native int Client_WriteNodeNonBlocking__SWIG_0(long jarg1, Client jarg1_, long jarg2, Node jarg2_, String jarg3);
  public final static native int Client_WriteNodeNonBlocking__SWIG_1(long jarg1, Client jarg1_, long jarg2, Node jarg2_);
  public final static native int Client_CreateDataSet(long jarg1, Client jarg1_, long jarg2, DataSet jarg2_);
  /**
   * Both int[] arguments act as out slots for native results. Each must have at least one element.
   */
  public final static native int Client_DeleteDataSetEx(long jarg1, Client jarg1_, long jarg2, DataSet jarg2_, int[] jarg3, int[] jarg4);
  public final static native int Client_DownloadFile(long jarg1, Client jarg1_, String jarg2, String jarg3);
  public final static native int Client_UploadFile(long jarg1, Client jarg1_, String jarg2, String jarg3);
  public final static native int Client_DeleteServerFile(long jarg1, Client jarg1_, String jarg2);
  public final static native int Client_FileDirectoryEx(long jarg1, Client jarg1_, String jarg2, long jarg3, FileDirectoryInfoArray jarg3_);
  public final static native long Client_GetControlsEx(long jarg1, Client jarg1_);
  public final static native String Client_GetConfigurationRevision(long jarg1, Client jarg1_, long jarg2, LogicalDevice jarg2_);
  /**
   * The three String[] arguments are out slots for the identify results. Each array needs at least
   * one element.
   */
  public final static native int Client_IdentifyEx(long jarg1, Client jarg1_, String[] jarg2, String[] jarg3, String[] jarg4);
  public final static native boolean Client_IsClientLNMe(long jarg1, Client jarg1_, long jarg2, ClientLN jarg2_);
  public final static native int Client_GetRequestQueueMAXSize(long jarg1, Client jarg1_);
  public final static native void Client_SetRequestQueueMAXSize(long jarg1, Client jarg1_, int jarg2);
  /**
   * The response-queue size calls take an extra int that selects which queue they apply to, unlike
   * the request-queue calls.
   */
  public final static native int Client_GetResponseQueueMAXSize(long jarg1, Client jarg1_, int jarg2);
  public final static native void Client_SetResponseQueueMAXSize(long jarg1, Client jarg1_, int jarg2, int jarg3);
  public final static native int Client_GetRequestQueueSize(long jarg1, Client jarg1_);
  public final static native int Client_GetResponseQueueSize(long jarg1, Client jarg1_, int jarg2);
  /**
   * The name is spelled "Respone". It must match the native symbol exactly, so renaming it breaks
   * the link to native code.
   */
  public final static native int Client_GetInternalResponeQueueSize(long jarg1, Client jarg1_);
  /**
   * Only the address of the ClientEvents object crosses this boundary. Keep the Java object
   * reachable while it is registered.
   */
  public final static native void Client_RegisterClientEvents(long jarg1, Client jarg1_, long jarg2, ClientEvents jarg2_);
  /**
   * Frees a native ServerEvents. Do not call it while the object is still registered with a
   * Server.
   */
  public final static native void delete_ServerEvents(long jarg1);
  public final static native void ServerEvents_OnPointChange(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, PointChangeInfo jarg3_);
  /**
   * Every method ending in SwigExplicitServerEvents runs the native base implementation directly,
   * without dispatching back to a Java override. A Java override that wants the default behavior
   * calls this form; calling the plain form from inside the override would call the override
   * again.
   */
  public final static native void ServerEvents_OnPointChangeSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ServerEvents_OnClientChangedServerPoint(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ServerEvents_OnClientChangedServerPointSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ServerEvents_OnServerReadPoint(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, DataAttribute jarg3_);
  public final static native void ServerEvents_OnServerReadPointSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, DataAttribute jarg3_);
  /**
   * The int[] argument returns an extra result alongside the boolean. The same holds for the
   * Select, Operate and Cancel control callbacks.
   */
  public final static native boolean ServerEvents_OnServerEvaluatePointChanged(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, DataAttribute jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_OnServerEvaluatePointChangedSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, DataAttribute jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_SelectControl(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_SelectControlSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native void ServerEvents_DeSelectControl(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_);
  public final static native void ServerEvents_DeSelectControlSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_);
  public final static native boolean ServerEvents_OperateControl(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_OperateControlSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_CancelControl(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  public final static native boolean ServerEvents_CancelControlSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerControlPoint jarg3_, int[] jarg4);
  /**
   * The Allow* callbacks return a boolean that decides whether the file or directory request
   * described by the String path goes ahead.
   */
  public final static native boolean ServerEvents_AllowFileUpload(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileUploadSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileDownload(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileDownloadSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileDelete(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowFileDeleteSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowDirectoryListing(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  public final static native boolean ServerEvents_AllowDirectoryListingSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_, String jarg4);
  /**
   * The boolean result decides whether the connecting client is accepted.
   */
  public final static native boolean ServerEvents_OnClientConnecting(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_);
  public final static native boolean ServerEvents_OnClientConnectingSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_);
  public final static native void ServerEvents_OnClientDisconnected(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_);
  public final static native void ServerEvents_OnClientDisconnectedSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ClientConnectInfo jarg3_);
  public final static native void ServerEvents_OnServerDisconnect(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_);
  public final static native void ServerEvents_OnServerDisconnectSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_);
  public final static native void ServerEvents_OnExtRefPointChange(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnExtRefPointChangeSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnStartExtRefMsg(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnStartExtRefMsgSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnEndExtRefMsg(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnEndExtRefMsgSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnStartExtGOOSEFCDAPointChange(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnStartExtGOOSEFCDAPointChangeSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnEndExtGOOSEFCDAPointChange(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnEndExtGOOSEFCDAPointChangeSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ServerExtRefPointChangeInfo jarg3_);
  public final static native void ServerEvents_OnReportSentIndication(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ReportControl jarg3_, boolean jarg4, int jarg5);
  public final static native void ServerEvents_OnReportSentIndicationSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, ReportControl jarg3_, boolean jarg4, int jarg5);
  public final static native void ServerEvents_OnGOOSEMessageSentIndication(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, GOOSEControl jarg3_, boolean jarg4);
  public final static native void ServerEvents_OnGOOSEMessageSentIndicationSwigExplicitServerEvents(long jarg1, ServerEvents jarg1_, long jarg2, Server jarg2_, long jarg3, GOOSEControl jarg3_, boolean jarg4);
  /**
   * Creates the native ServerEvents that a Java subclass attaches to through
   * ServerEvents_director_connect.
   */
  public final static native long new_ServerEvents();
  /**
   * Binds the Java object to the native object at cptr so native events reach Java overrides.
   * mem_own says whether the Java side frees the native object. weak_global says whether native
   * code holds only a weak reference, in which case the Java object must be kept reachable
   * elsewhere.
   */
  public final static native void ServerEvents_director_connect(ServerEvents obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Passes the Java reference between weak and strong. Use it when ownership of the events object
   * moves between Java and native code.
   */
  public final static native void ServerEvents_change_ownership(ServerEvents obj, long cptr, boolean take_or_release);
  /**
   * Frees a native ClientEvents. Do not call it while the object is still registered with a
   * Client.
   */
  public final static native void delete_ClientEvents(long jarg1);
  public final static native void ClientEvents_OnPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, PointChangeInfo jarg3_);
  /**
   * Methods ending in SwigExplicitClientEvents call the native base implementation without
   * dispatching back to Java. Use them from overrides that want the default behavior, so the
   * override is not re-entered.
   */
  public final static native void ClientEvents_OnPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, PointChangeInfo jarg3_);
  public final static native void ClientEvents_ClientOperationalEventFunc(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, int jarg4, String jarg5);
  public final static native void ClientEvents_ClientOperationalEventFuncSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, int jarg4, String jarg5);
  public final static native void ClientEvents_ClientRequestMessageFunc(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, String jarg4, int jarg5, int jarg6, String jarg7);
  public final static native void ClientEvents_ClientRequestMessageFuncSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, String jarg4, int jarg5, int jarg6, String jarg7);
  public final static native void ClientEvents_ClientLastApplicationErrorFunc(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, int jarg4, int jarg5, long jarg6, int jarg7, String jarg8);
  public final static native void ClientEvents_ClientLastApplicationErrorFuncSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, int jarg4, int jarg5, long jarg6, int jarg7, String jarg8);
  /**
   * This has 16 positional parameters, with each object argument carried as an address plus its
   * wrapper. The order must match the native side exactly, because Java does not check it.
   */
  public final static native void ClientEvents_ClientCommandTerminationFunc(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, boolean jarg4, int jarg5, int jarg6, long jarg7, int jarg8, String jarg9, long jarg10, int jarg11, String jarg12, long jarg13, Value jarg13_, boolean jarg14, long jarg15, DateTime jarg15_, long jarg16, Value jarg16_);
  public final static native void ClientEvents_ClientCommandTerminationFuncSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, Node jarg3_, boolean jarg4, int jarg5, int jarg6, long jarg7, int jarg8, String jarg9, long jarg10, int jarg11, String jarg12, long jarg13, Value jarg13_, boolean jarg14, long jarg15, DateTime jarg15_, long jarg16, Value jarg16_);
  public final static native void ClientEvents_OnClientPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnClientPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnStartClientPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnStartClientPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnEndClientPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnEndClientPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnStartClientFCDAPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnStartClientFCDAPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnEndClientFCDAPointChange(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  public final static native void ClientEvents_OnEndClientFCDAPointChangeSwigExplicitClientEvents(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, long jarg3, ClientPointChangeInfo jarg3_);
  /**
   * The connection state arrives as a raw int, not as an enum.
   */
  public final static native void ClientEvents_ClientConnectionStatus(long jarg1, ClientEvents jarg1_, long jarg2, Client jarg2_, int jarg3);
}
