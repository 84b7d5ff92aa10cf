/*
 * Wraps a native client object behind a Java class whose instance methods pass the stored native
 * pointer, together with `this` and the native pointers of any argument objects, to static methods
 * of TMW61850NativeJNI, converting integer results back into ClientMMSErrorCode values. A few
 * public helpers (FileDirectory, GetControls, Identify, DeleteDataSet, ReadNodeArray) sit in front
 * of private Ex methods: they build native-backed arrays or single-element Java arrays, call the
 * Ex method, then copy the results into ArrayLists or small result objects. Native memory is
 * released through delete(), which finalize() also calls. The nested enums map Java constants to
 * the integer codes the native calls take.
 */
package com.weldarex.iec61850;

import java.util.ArrayList;

/**
 * Holds its own typed pointer in addition to the base-class pointer, because the native base and
 * derived addresses are obtained separately through an upcast.
 */
public class Client extends i61850Base {
  /**
   * Address of the native client object; 0 once delete() has run, so later native calls would
   * receive a null handle.
   */
  private transient long swigCPtr;

  /**
   * The base class receives the pointer converted by Client_SWIGUpcast, while this class keeps the
   * unconverted one; cMemoryOwn decides whether delete() frees the native object.
   */
  protected Client(long cPtr, boolean cMemoryOwn) {
    super(TMW61850NativeJNI.Client_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null reference so callers can pass the result straight to native calls without
   * a separate null check.
   */
  protected static long getCPtr(Client obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection release the native object if the caller never called delete(); the
   * pointer check in delete() stops a second free after an explicit call.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two threads, or a caller and the finalizer, cannot both pass the checks and
   * free the same native object twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The ownership flag is cleared before freeing, so a repeated call cannot free the same
        // native memory again even if it runs before the pointer is zeroed.
        swigCMemOwn = false;
        TMW61850NativeJNI.delete_Client(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Runs whether or not this class freed anything, so the base wrapper's own handle is always
    // released as well.
    super.delete();
  }

  /**
   * Appends entries to the caller's list without clearing it first, and does so whatever error
   * code the native call returned; the temporary native array is deleted afterwards.
   */
  public ClientMMSErrorCode FileDirectory(String serverFilePath, ArrayList<FileDirectoryInfo> files) {
    int i = 0;
    FileDirectoryInfoArray carray = FileDirectoryInfoArray.makeNewFileDirectoryInfoArray();
    ClientMMSErrorCode ret = FileDirectoryEx(serverFilePath, carray);

    // Each element is fetched with getAt before carray.delete() below, so the copying has to
    // finish before the array is released.
    for (i = 0; i < carray.getSize(); i++) {
      files.add(carray.getAt(i));
    }

    carray.delete();

    return ret;
  }

  /**
   * Always returns a non-null list; it is empty when the native side yields no control array.
   */
  public ArrayList<ClientControlPoint> GetControls() {
    int i = 0;

    ArrayList<ClientControlPoint> aList = new ArrayList<ClientControlPoint>();

    ClientControlPointArray carray = GetControlsEx();

    // GetControlsEx maps a native null pointer to null, so this guard returns the empty list
    // instead of calling getSize on null.
    if (carray == null) return aList;

    for (i = 0; i < carray.getSize(); i++) {
      aList.add(carray.getAt(i));
    }

    // The array came from GetControlsEx wrapped with ownership false, so this Client is not its
    // owner; it is deleted only after every element has been copied out.
    carray.delete();

    return aList;
  }

  /**
   * Bundles the error code with the three strings that IdentifyEx writes; the strings stay null if
   * the native call does not fill them.
   */
  public class IdentifyResult {
    ClientMMSErrorCode success;
    public String vendor;
    public String model;
    public String version;

    IdentifyResult(ClientMMSErrorCode s, String ven, String m, String ver) {
      success = s;
      vendor = ven;
      model = m;
      version = ver;
    }
  }

  public IdentifyResult Identify() {
    // Single-element arrays act as out-parameters, because Java cannot pass a String by reference
    // to the native call.
    String vendor[] = new String[1];
    String model[] = new String[1];
    String version[] = new String[1];

    ClientMMSErrorCode ret = IdentifyEx(vendor, model, version);

    return new IdentifyResult(ret, vendor[0], model[0], version[0]);
  }

  /**
   * Carries the outcome of DeleteDataSet: the error code plus the two counts reported by the
   * native side.
   */
  public class DeleteDataSetResult {
    public ClientMMSErrorCode errorCode;
    public int numMatched;
    public int numDeleted;

    DeleteDataSetResult(ClientMMSErrorCode error, int nm, int nd) {
      errorCode = error;
      numMatched = nm;
      numDeleted = nd;
    }
  }

  /**
   * numMatched and numDeleted are passed as one-element arrays so the native call can write the
   * counts back into them.
   */
  public DeleteDataSetResult DeleteDataSet(DataSet ds) {
    int numMatched[] = new int[1];
    int numDeleted[] = new int[1];

    // Zeroed first, so a call that writes nothing still yields counts of 0.
    numMatched[0] = 0;
    numDeleted[0] = 0;

    ClientMMSErrorCode ret = DeleteDataSetEx(ds, numMatched, numDeleted);

    return new DeleteDataSetResult(ret, numMatched[0], numDeleted[0]);
  }

  /**
   * Copies the caller's nodes into a temporary native NodeArray, reads them with the functional
   * constraint fc, then deletes the temporary array; the Node objects themselves stay with the
   * caller.
   */
  public ClientMMSErrorCode ReadNodeArray(ArrayList<Node> nodes, String fc) {
    int i = 0;

    NodeArray nodeArray = NodeArray.makeNewNodeArray();

    for (i = 0; i < nodes.size(); i++) {
      nodeArray.add(nodes.get(i));
    }

    ClientMMSErrorCode ret = ReadNodeArrayEx(nodeArray, fc);

    // Only the container is released here, after ReadNodeArrayEx has returned.
    nodeArray.delete();

    return ret;
  }

  /**
   * Uses the no-argument constructor, so the codes follow declaration order: Main 0, Report 1,
   * GOOSE 2, SampledValue 3.
   */
  public enum ResponseQueueType {
    Main_ResponseQueue,
    Report_ResponseQueue,
    GOOSE_ResponseQueue,
    SampledValue_ResponseQueue;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Tries a direct index first and falls back to a linear scan, so codes that do not match
     * declaration positions still resolve.
     */
    public static ResponseQueueType swigToEnum(int swigValue) {
      ResponseQueueType[] swigValues = ResponseQueueType.class.getEnumConstants();
      // Fast path: it succeeds when the code is a valid index and the constant at that position
      // carries the same code, as for every ResponseQueueType value from 0 to 3.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      // Slow path for codes that are sparse or out of order; the first constant with a matching
      // code wins.
      for (ResponseQueueType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      // Any code with no matching constant ends in an exception, not in null.
      throw new IllegalArgumentException("No enum " + ResponseQueueType.class + " with value " + swigValue);
    }

    /**
     * Each constant built this way takes the running counter and advances it by 1.
     */
    @SuppressWarnings("unused")
    private ResponseQueueType() {
      this.swigValue = SwigNext.next++;
    }

    /**
     * An explicit code resets the counter to code+1, so a later no-argument constant would
     * continue from there.
     */
    @SuppressWarnings("unused")
    private ResponseQueueType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    /**
     * Copies another constant's code and moves the counter past it, as the int constructor does.
     */
    @SuppressWarnings("unused")
    private ResponseQueueType(ResponseQueueType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter lives in a nested class because Java forbids enum constructors from reading or
     * writing the enum's own non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Codes run 0 to 3 in declaration order: Disabled, Idle, Active, Unknown; conversion works as in
   * ResponseQueueType.
   */
  public enum LogEventType {
    LogEventType_Disabled,
    LogEventType_Idle,
    LogEventType_Active,
    LogEventType_Unknown;

    public final int swigValue() {
      return swigValue;
    }

    public static LogEventType swigToEnum(int swigValue) {
      LogEventType[] swigValues = LogEventType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (LogEventType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + LogEventType.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private LogEventType() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private LogEventType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private LogEventType(LogEventType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Codes here are sparse (0, 2, 8, 9). For code 8, the fast path fails because 8 is not below the
   * length 4, and the scan finds Journal. For code 2, index 2 holds Journal (code 8), which does
   * not match, so the scan returns NamedVariableList.
   */
  public enum ClientObjectClass {
    GetNameList_ObjectClass_NamedVariable(0),
    GetNameList_ObjectClass_NamedVariableList(2),
    GetNameList_ObjectClass_Journal(8),
    GetNameList_ObjectClass_Domain(9);

    public final int swigValue() {
      return swigValue;
    }

    public static ClientObjectClass swigToEnum(int swigValue) {
      ClientObjectClass[] swigValues = ClientObjectClass.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (ClientObjectClass swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + ClientObjectClass.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private ClientObjectClass() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private ClientObjectClass(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private ClientObjectClass(ClientObjectClass swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Creates a new native client and marks this wrapper as its owner, so delete() or finalization
   * frees it.
   */
  public Client() {
    this(TMW61850NativeJNI.new_Client(), true);
  }

  @Override
  public boolean IsConnectionAliveAndReady() {
    return TMW61850NativeJNI.Client_IsConnectionAliveAndReady(swigCPtr, this);
  }

  /**
   * Returns null when the native side reports no configuration; otherwise it returns a wrapper
   * built with ownership false, so this method does not make the caller the owner.
   */
  public ClientConfiguration GetConfiguration() {
    long cPtr = TMW61850NativeJNI.Client_GetConfiguration(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientConfiguration(cPtr, false);
  }

  public boolean LoadFromSCL(String fileName, XMLReadOptions readOptions) {
    return TMW61850NativeJNI.Client_LoadFromSCL(swigCPtr, this, fileName, XMLReadOptions.getCPtr(readOptions), readOptions);
  }

  /**
   * The native integer result is converted with ClientMMSErrorCode.swigToEnum, as in every other
   * method here that returns ClientMMSErrorCode.
   */
  public ClientMMSErrorCode Connect() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_Connect(swigCPtr, this));
  }

  @Override
  public boolean IECGooseOpened() {
    return TMW61850NativeJNI.Client_IECGooseOpened(swigCPtr, this);
  }

  public ClientMMSErrorCode ConnectBlocking() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ConnectBlocking(swigCPtr, this));
  }

  public void Disconnect() {
    TMW61850NativeJNI.Client_Disconnect(swigCPtr, this);
  }

  public ClientMMSErrorCode ReadAllControlBlocks() {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ReadAllControlBlocks(swigCPtr, this));
  }

  public void UpdateAvailableDataSets() {
    TMW61850NativeJNI.Client_UpdateAvailableDataSets(swigCPtr, this);
  }

  public ClientMMSErrorCode DoGI(ReportControl rpt) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_DoGI(swigCPtr, this, ReportControl.getCPtr(rpt), rpt));
  }

  public ClientMMSErrorCode ReserveReportControlBlock(ReportControlUnBuffered rpt, boolean reserve) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ReserveReportControlBlock(swigCPtr, this, ReportControlUnBuffered.getCPtr(rpt), rpt, reserve));
  }

  public ClientMMSErrorCode ResvTmwsReportControlBlock(ReportControlBuffered rpt, int resTms) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ResvTmwsReportControlBlock(swigCPtr, this, ReportControlBuffered.getCPtr(rpt), rpt, resTms));
  }

  public ClientMMSErrorCode EnableReportBlock(ReportControl rpt) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_EnableReportBlock(swigCPtr, this, ReportControl.getCPtr(rpt), rpt));
  }

  public ClientMMSErrorCode PurgeReportBlock(ReportControlBuffered rpt) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_PurgeReportBlock(swigCPtr, this, ReportControlBuffered.getCPtr(rpt), rpt));
  }

  public ClientMMSErrorCode DisableReportBlock(ReportControl rpt) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_DisableReportBlock(swigCPtr, this, ReportControl.getCPtr(rpt), rpt));
  }

  public boolean VerifyDataSetDefinition(DataSet ds) {
    return TMW61850NativeJNI.Client_VerifyDataSetDefinition(swigCPtr, this, DataSet.getCPtr(ds), ds);
  }

  public ClientMMSErrorCode SubscribeToGooseBlock(GOOSEControl goose) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_SubscribeToGooseBlock(swigCPtr, this, GOOSEControl.getCPtr(goose), goose));
  }

  public ClientMMSErrorCode UnSubscribeGooseBlock(GOOSEControl goose) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_UnSubscribeGooseBlock(swigCPtr, this, GOOSEControl.getCPtr(goose), goose));
  }

  public ClientMMSErrorCode EnableLogBlock(LogControl lg) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_EnableLogBlock(swigCPtr, this, LogControl.getCPtr(lg), lg));
  }

  public ClientMMSErrorCode DisableLogBlock(LogControl lg) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_DisableLogBlock(swigCPtr, this, LogControl.getCPtr(lg), lg));
  }

  public ClientMMSErrorCode QueryLogByTime(Log log, DateTime startTime, DateTime endTime) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_QueryLogByTime(swigCPtr, this, Log.getCPtr(log), log, DateTime.getCPtr(startTime), startTime, DateTime.getCPtr(endTime), endTime));
  }

  public ClientMMSErrorCode QueryLogAfter(Log log, DateTime afterTime, ByteArray afterEntry) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_QueryLogAfter(swigCPtr, this, Log.getCPtr(log), log, DateTime.getCPtr(afterTime), afterTime, ByteArray.getCPtr(afterEntry), afterEntry));
  }

  /**
   * The overload taking fc and the one without it map to separate native entry points (__SWIG_0
   * and __SWIG_1), and the same split applies to ReadNodeBlocking, WriteNode and
   * WriteNodeNonBlocking.
   */
  public ClientMMSErrorCode ReadNode(Node node, String fc) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ReadNode__SWIG_0(swigCPtr, this, Node.getCPtr(node), node, fc));
  }

  public ClientMMSErrorCode ReadNode(Node node) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ReadNode__SWIG_1(swigCPtr, this, Node.getCPtr(node), node));
  }

  public ClientMMSErrorCode ReadNodeBlocking(Node node, String fc) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ReadNodeBlocking__SWIG_0(swigCPtr, this, Node.getCPtr(node), node, fc));
  }

  public ClientMMSErrorCode ReadNodeBlocking(Node node) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ReadNodeBlocking__SWIG_1(swigCPtr, this, Node.getCPtr(node), node));
  }

  /**
   * Private, because callers go through ReadNodeArray, which builds and releases the NodeArray
   * around this call.
   */
  private ClientMMSErrorCode ReadNodeArrayEx(NodeArray nodes, String fc) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_ReadNodeArrayEx(swigCPtr, this, NodeArray.getCPtr(nodes), nodes, fc));
  }

  public ClientMMSErrorCode WriteNodeArray(NodeArray nodes, String fc) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_WriteNodeArray(swigCPtr, this, NodeArray.getCPtr(nodes), nodes, fc));
  }

  public ClientMMSErrorCode WriteNode(Node node, String fc) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_WriteNode__SWIG_0(swigCPtr, this, Node.getCPtr(node), node, fc));
  }

  public ClientMMSErrorCode WriteNode(Node node) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_WriteNode__SWIG_1(swigCPtr, this, Node.getCPtr(node), node));
  }

  /**
   * confirmedError is handed straight to the native call as a Java int array, the same array form
   * used for out-values in DeleteDataSetEx.
   */
  public ClientMMSErrorCode WriteMMSPathBlockingEx(String domain, String mmsPathName, Value value, int[] confirmedError) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_WriteMMSPathBlockingEx(swigCPtr, this, domain, mmsPathName, Value.getCPtr(value), value, confirmedError));
  }

  public ClientMMSErrorCode WriteNodeNonBlocking(Node node, String fc) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_WriteNodeNonBlocking__SWIG_0(swigCPtr, this, Node.getCPtr(node), node, fc));
  }

  public ClientMMSErrorCode WriteNodeNonBlocking(Node node) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_WriteNodeNonBlocking__SWIG_1(swigCPtr, this, Node.getCPtr(node), node));
  }

  public ClientMMSErrorCode CreateDataSet(DataSet ds) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_CreateDataSet(swigCPtr, this, DataSet.getCPtr(ds), ds));
  }

  /**
   * The count arrays must have at least one element each; DeleteDataSet supplies them already
   * zeroed.
   */
  private ClientMMSErrorCode DeleteDataSetEx(DataSet dataSet, int[] numMatched, int[] numDeleted) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_DeleteDataSetEx(swigCPtr, this, DataSet.getCPtr(dataSet), dataSet, numMatched, numDeleted));
  }

  public ClientMMSErrorCode DownloadFile(String srcServerFilePath, String destClientFilePath) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_DownloadFile(swigCPtr, this, srcServerFilePath, destClientFilePath));
  }

  public ClientMMSErrorCode UploadFile(String srcClientFilePath, String destServerFilePath) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_UploadFile(swigCPtr, this, srcClientFilePath, destServerFilePath));
  }

  public ClientMMSErrorCode DeleteServerFile(String serverFilePath) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_DeleteServerFile(swigCPtr, this, serverFilePath));
  }

  /**
   * Fills the FileDirectoryInfoArray supplied by FileDirectory, which then copies the entries out
   * and deletes the array.
   */
  private ClientMMSErrorCode FileDirectoryEx(String serverFilePath, FileDirectoryInfoArray files) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_FileDirectoryEx(swigCPtr, this, serverFilePath, FileDirectoryInfoArray.getCPtr(files), files));
  }

  /**
   * A zero native pointer becomes null; a non-null result is wrapped with ownership false.
   */
  private ClientControlPointArray GetControlsEx() {
    long cPtr = TMW61850NativeJNI.Client_GetControlsEx(swigCPtr, this);
    return (cPtr == 0) ? null : new ClientControlPointArray(cPtr, false);
  }

  public String GetConfigurationRevision(LogicalDevice device) {
    return TMW61850NativeJNI.Client_GetConfigurationRevision(swigCPtr, this, LogicalDevice.getCPtr(device), device);
  }

  /**
   * Writes into the first element of each array argument; Identify reads those elements back after
   * the call.
   */
  private ClientMMSErrorCode IdentifyEx(String[] returnedVendor, String[] returnedModel, String[] returnedVersion) {
    return ClientMMSErrorCode.swigToEnum(TMW61850NativeJNI.Client_IdentifyEx(swigCPtr, this, returnedVendor, returnedModel, returnedVersion));
  }

  public boolean IsClientLNMe(ClientLN clientLN) {
    return TMW61850NativeJNI.Client_IsClientLNMe(swigCPtr, this, ClientLN.getCPtr(clientLN), clientLN);
  }

  public int GetRequestQueueMAXSize() {
    return TMW61850NativeJNI.Client_GetRequestQueueMAXSize(swigCPtr, this);
  }

  public void SetRequestQueueMAXSize(int maxSize) {
    TMW61850NativeJNI.Client_SetRequestQueueMAXSize(swigCPtr, this, maxSize);
  }

  /**
   * The enum is sent as its integer code via swigValue(), so a null queue type raises
   * NullPointerException before any native call is made.
   */
  public int GetResponseQueueMAXSize(ResponseQueueType responseQueueType) {
    return TMW61850NativeJNI.Client_GetResponseQueueMAXSize(swigCPtr, this, responseQueueType.swigValue());
  }

  public void SetResponseQueueMAXSize(ResponseQueueType responseQueueType, int maxSize) {
    TMW61850NativeJNI.Client_SetResponseQueueMAXSize(swigCPtr, this, responseQueueType.swigValue(), maxSize);
  }

  /**
   * Unlike the response-queue methods, the request queue takes no queue type.
   */
  public int GetRequestQueueSize() {
    return TMW61850NativeJNI.Client_GetRequestQueueSize(swigCPtr, this);
  }

  public int GetResponseQueueSize(ResponseQueueType responseQueueType) {
    return TMW61850NativeJNI.Client_GetResponseQueueSize(swigCPtr, this, responseQueueType.swigValue());
  }

  public int GetInternalResponeQueueSize() {
    return TMW61850NativeJNI.Client_GetInternalResponeQueueSize(swigCPtr, this);
  }

  /**
   * Passes both the native pointer of the events object and the Java object itself to the native
   * side.
   */
  public void RegisterClientEvents(ClientEvents clientEvents) {
    TMW61850NativeJNI.Client_RegisterClientEvents(swigCPtr, this, ClientEvents.getCPtr(clientEvents), clientEvents);
  }

}
