package com.weldarex.iec61850;

/**
 * Native JNI bindings for data attributes, data objects, logical nodes, controls,
 * data sets, enum types, connections, the root node model, external references
 * and GOOSE control blocks.
 */
public class TMW61850NativeJNI {

  /**
   * Every instance entry point takes the native handle and its Java wrapper together. Passing the
   * wrapper keeps it reachable for the whole native call, so it cannot be collected (and its
   * native object freed) while the call is still running. The long and the object must belong to
   * the same instance.
   */
  public final static native boolean DataAttribute_SetBitStringValue(long jarg1, DataAttribute jarg1_, long jarg2, BitString jarg2_);
  /**
   * Methods with a numbered suffix are Java overloads that share one name, each with its own
   * native symbol. This variant returns a handle to a Quality object.
   */
  public final static native long DataAttribute_GetQualityValue__SWIG_0(long jarg1, DataAttribute jarg1_);
  /**
   * This variant fills a caller-supplied Quality instead of returning one, and reports success as
   * a boolean. The caller owns the object passed in.
   */
  public final static native boolean DataAttribute_GetQualityValue__SWIG_1(long jarg1, DataAttribute jarg1_, long jarg2, Quality jarg2_);
  public final static native boolean DataAttribute_SetQualityValue(long jarg1, DataAttribute jarg1_, long jarg2, Quality jarg2_);
  /**
   * The same split as the quality getters: variant 0 returns a handle, and variant 1 writes into
   * the DateTime it is given.
   */
  public final static native long DataAttribute_GetDateTime__SWIG_0(long jarg1, DataAttribute jarg1_);
  public final static native boolean DataAttribute_GetDateTime__SWIG_1(long jarg1, DataAttribute jarg1_, long jarg2, DateTime jarg2_);
  public final static native boolean DataAttribute_SetDateTime(long jarg1, DataAttribute jarg1_, long jarg2, DateTime jarg2_);
  /**
   * Java cannot pass a String by reference, so the result is written to element 0 of the array.
   * The caller must pass an array of at least length one and read it only when the call returns
   * true.
   */
  public final static native boolean DataAttribute_GetValueAsStringEx(long jarg1, DataAttribute jarg1_, String[] value);
  public final static native boolean DataAttribute_SetValueFromString(long jarg1, DataAttribute jarg1_, String jarg2);
  public final static native void DataAttribute_SetIsEnum(long jarg1, DataAttribute jarg1_, boolean jarg2);
  public final static native long DataAttribute_GetEnumType(long jarg1, DataAttribute jarg1_);
  public final static native int DataObject_GetNodeType(long jarg1, DataObject jarg1_);
  public final static native String DataObject_GetCDC(long jarg1, DataObject jarg1_);
  public final static native void DataObject_SetCDC(long jarg1, DataObject jarg1_, String jarg2);
  public final static native String DataObject_GetIEDType(long jarg1, DataObject jarg1_);
  public final static native void DataObject_SetIEDType(long jarg1, DataObject jarg1_, String jarg2);
  public final static native String DataObject_GetsAddr(long jarg1, DataObject jarg1_);
  public final static native void DataObject_SetsAddr(long jarg1, DataObject jarg1_, String jarg2);
  public final static native boolean DataObject_GetIsArray(long jarg1, DataObject jarg1_);
  public final static native int DataObject_GetArrayIndex(long jarg1, DataObject jarg1_);
  public final static native int DataObject_GetValueType(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GetServerControlPoint(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GetClientControlPoint(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GetProcessDataSetsReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInProcessDataReportControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_ReportControlProcessDataReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInProcessDataGOOSEControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GOOSEControlProcessDataReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInProcessDataLogControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_LogControlProcessDataReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GetDataSetsReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInReportControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_ReportControlReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInGOOSEControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_GOOSEControlReferencedInEx(long jarg1, DataObject jarg1_);
  public final static native boolean DataObject_IsUsedInLogControl(long jarg1, DataObject jarg1_);
  public final static native long DataObject_LogControlReferencedInEx(long jarg1, DataObject jarg1_);
  /**
   * Takes only the handle, with no wrapper. The caller is responsible for calling it once per
   * owned native object and for not using the handle afterwards.
   */
  public final static native void delete_DataObject(long jarg1);
  public final static native int LogicalNode_GetNodeType(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetDataSetsEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetReportControlBlocksEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetLogControlBlocksEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetLogsEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetInputsEx(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetExtRefsEx(long jarg1, LogicalNode jarg1_);
  public final static native String LogicalNode_GetIEDType(long jarg1, LogicalNode jarg1_);
  public final static native boolean LogicalNode_GetExtends(long jarg1, LogicalNode jarg1_);
  public final static native long LogicalNode_GetLogicalNode(long jarg1, LogicalNode jarg1_);
  /**
   * Static, so it needs no node. It splits the given name into three parts, each returned through
   * element 0 of its own array, so each array needs length one or more.
   */
  public final static native void LogicalNode_ParseName(String jarg1, String[] jarg2, String[] jarg3, String[] jarg4);
  public final static native long LogicalNode_CreateNewDataSet(long jarg1, LogicalNode jarg1_);
  public final static native void delete_LogicalNode(long jarg1);
  /**
   * Increment and decrement come as a pair on the same control. Keep the calls balanced, and call
   * them on the same instance.
   */
  public final static native void Control_IncrementPointChangeNotification(long jarg1, Control jarg1_);
  public final static native void Control_DecrementPointChangeNotification(long jarg1, Control jarg1_);
  public final static native void Control_DisablePointChangeNotification(long jarg1, Control jarg1_);
  public final static native void delete_Control(long jarg1);
  public final static native String DataSetControl_GetDataSetName(long jarg1, DataSetControl jarg1_);
  public final static native boolean DataSetControl_SetDataSetName(long jarg1, DataSetControl jarg1_, String jarg2);
  /**
   * The Write...ToServer methods return an int status, while the matching local setters return a
   * boolean.
   */
  public final static native int DataSetControl_WriteDataSetNameToServer(long jarg1, DataSetControl jarg1_);
  public final static native String DataSetControl_GetDataSetFullPathName(long jarg1, DataSetControl jarg1_);
  public final static native long DataSetControl_GetDataSet(long jarg1, DataSetControl jarg1_);
  public final static native long DataSetControl_GetDSPointsEx(long jarg1, DataSetControl jarg1_);
  public final static native String DataSetControl_GetFullMMSName(long jarg1, DataSetControl jarg1_);
  public final static native void delete_DataSetControl(long jarg1);
  public final static native int DataSetMember_GetNodeType(long jarg1, DataSetMember jarg1_);
  public final static native String DataSetMember_GetFC(long jarg1, DataSetMember jarg1_);
  public final static native void DataSetMember_SetFC(long jarg1, DataSetMember jarg1_, String jarg2);
  public final static native long DataSetMember_GetDSPoints(long jarg1, DataSetMember jarg1_);
  public final static native long DataSetMember_GetDSMember(long jarg1, DataSetMember jarg1_);
  /**
   * Seven output strings, each delivered through element 0 of its array. The order of the arrays
   * is the order of the parts returned, so swapping arguments silently swaps the fields.
   */
  public final static native void DataSetMember_ParseNameEx(long jarg1, DataSetMember jarg1_, String[] jarg2, String[] jarg3, String[] jarg4, String[] jarg5, String[] jarg6, String[] jarg7, String[] jarg8);
  public final static native String DataSetMember_GetLDInst(long jarg1, DataSetMember jarg1_);
  public final static native String DataSetMember_GetIEDLDConcatName(long jarg1, DataSetMember jarg1_);
  public final static native void delete_DataSetMember(long jarg1);
  public final static native void DataSet_SetName(long jarg1, DataSet jarg1_, String jarg2);
  public final static native int DataSet_GetNodeType(long jarg1, DataSet jarg1_);
  public final static native boolean DataSet_IsMarkedForDeletion(long jarg1, DataSet jarg1_);
  public final static native boolean DataSet_IsDeletable(long jarg1, DataSet jarg1_);
  /**
   * The boolean changes what the native side collects. Pass it the same way at every call site
   * that expects the same result.
   */
  public final static native long DataSet_GetDSPoints(long jarg1, DataSet jarg1_, boolean jarg2);
  public final static native long DataSet_CreateDataSetMember(long jarg1, DataSet jarg1_);
  public final static native void delete_DataSet(long jarg1);
  public final static native long new_EnumType();
  public final static native void delete_EnumType(long jarg1);
  public final static native int EnumType_GetNodeType(long jarg1, EnumType jarg1_);
  /**
   * Both results come back through element 0 of the two int arrays, so each array needs length one
   * or more.
   */
  public final static native void EnumType_GetRangeEx(long jarg1, EnumType jarg1_, int[] ordValUpperPtr, int[] upperValUpperPtr);
  /**
   * Returns whether the name mapped. The ordinal is written to element 0 of the array and is
   * meaningful only when the call returns true.
   */
  public final static native boolean EnumType_MapValEx(long jarg1, EnumType jarg1_, String name, int[] ordValUpperPtr);
  /**
   * The reverse lookup of MapValEx, from an ordinal to its name.
   */
  public final static native String EnumType_MapOrd(long jarg1, EnumType jarg1_, int ordVal);
  public final static native long EnumType_GetOrdValuesEx(long jarg1, EnumType jarg1_);
  public final static native long EnumType_GetStringsEx(long jarg1, EnumType jarg1_);
  public final static native void EnumType_SetExtends(long jarg1, EnumType jarg1_, boolean jarg2);
  public final static native boolean EnumType_GetExtends(long jarg1, EnumType jarg1_);
  public final static native long ConnectionBase_Model(long jarg1, ConnectionBase jarg1_);
  public final static native boolean ConnectionBase_IsConnectionAliveAndReady(long jarg1, ConnectionBase jarg1_);
  public final static native void ConnectionBase_EnableTPLogging(long jarg1, ConnectionBase jarg1_, boolean jarg2);
  public final static native boolean ConnectionBase_IsTPLoggingEnabled(long jarg1, ConnectionBase jarg1_);
  /**
   * Static. It maps a status code, such as one from i61850RootNode_GetConnectionStatus, to text,
   * so it needs no connection instance.
   */
  public final static native String ConnectionBase_ConnectionStatusToString(int jarg1);
  /**
   * Static process-wide counts. They are not tied to any single connection handle.
   */
  public final static native int ConnectionBase_RunningServerCount();
  public final static native int ConnectionBase_RunningClientCount();
  public final static native String ConnectionBase_GetConnectionName(long jarg1, ConnectionBase jarg1_);
  public final static native void delete_ConnectionBase(long jarg1);
  public final static native long i61850Base_Model(long jarg1, i61850Base jarg1_);
  public final static native boolean i61850Base_IsConnectionAliveAndReady(long jarg1, i61850Base jarg1_);
  public final static native void i61850Base_EnableGOOSELoopback(long jarg1, i61850Base jarg1_);
  public final static native void i61850Base_DisableGOOSELoopback(long jarg1, i61850Base jarg1_);
  public final static native boolean i61850Base_IECGooseOpened(long jarg1, i61850Base jarg1_);
  /**
   * Static. It reads a file named by the string and fills the two caller-supplied StringArray
   * objects, then returns whether the read succeeded.
   */
  public final static native boolean i61850Base_LoadIEDNamesFromSCLEx(String jarg1, long jarg2, StringArray jarg2_, long jarg3, StringArray jarg3_);
  /**
   * Static. It fills the caller-supplied IEDConfigInfoArray from the named SCL file.
   */
  public final static native boolean i61850Base_GetIEDConfigInfoFromSCL(String jarg1, long jarg2, IEDConfigInfoArray jarg2_);
  public final static native void delete_i61850Base(long jarg1);
  public final static native int i61850RootNode_GetNodeType(long jarg1, i61850RootNode jarg1_);
  public final static native int i61850RootNode_GetModelType(long jarg1, i61850RootNode jarg1_);
  public final static native int i61850RootNode_GetModelLoadType(long jarg1, i61850RootNode jarg1_);
  public final static native boolean i61850RootNode_IsModelCompletlyBuilt(long jarg1, i61850RootNode jarg1_);
  public final static native int i61850RootNode_GetSCLFileEdition(long jarg1, i61850RootNode jarg1_);
  /**
   * Takes any Node rather than a root node, unlike the other root-node methods, and there is no
   * wrapper for a root instance.
   */
  public final static native int i61850RootNode_FindMyEdition(long jarg1, Node jarg1_);
  /**
   * The Node argument picks the subtree to search. The boolean changes what is collected, so it
   * should match what the caller expects.
   */
  public final static native long i61850RootNode_GetDataObjectsEx(long jarg1, i61850RootNode jarg1_, long jarg2, Node jarg2_, boolean jarg3);
  public final static native long i61850RootNode_GetAllLeafNodesWithValuesEx(long jarg1, i61850RootNode jarg1_, long jarg2, Node jarg2_, boolean jarg3);
  public final static native long i61850RootNode_GetReportControlBlocksEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetReportControlBlocksInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_FindReportControlBlock(long jarg1, i61850RootNode jarg1_, String jarg2);
  public final static native long i61850RootNode_GetGOOSEControlBlocksEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetGOOSEControlBlocksInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_FindGooseControlBlock(long jarg1, i61850RootNode jarg1_, String jarg2);
  public final static native long i61850RootNode_GetLogControlBlocksEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetLogControlBlocksInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetSettingControlBlocksEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetSettingControlBlocksInExtRefEx(long jarg1, i61850RootNode jarg1_);
  /**
   * Three overloads of GetDataSetsEx. Variant 0 covers the whole model, variant 1 is limited to
   * one LogicalDevice and variant 2 to one LogicalNode.
   */
  public final static native long i61850RootNode_GetDataSetsEx__SWIG_0(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetDataSetsInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetDataSetsEx__SWIG_1(long jarg1, i61850RootNode jarg1_, long jarg2, LogicalDevice jarg2_);
  public final static native long i61850RootNode_GetDataSetsEx__SWIG_2(long jarg1, i61850RootNode jarg1_, long jarg2, LogicalNode jarg2_);
  public final static native long i61850RootNode_GetExtRefsEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetExtRefsInExtRefEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetClientLNsEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetClientLNsInExtRefEx(long jarg1, i61850RootNode jarg1_);
  /**
   * One overload each for ReportControl, GOOSEControl and DataSet. The variant is chosen by the
   * Java type of the second argument.
   */
  public final static native long i61850RootNode_GetDSPointsEx__SWIG_0(long jarg1, i61850RootNode jarg1_, long jarg2, ReportControl jarg2_);
  public final static native long i61850RootNode_GetDSPointsEx__SWIG_1(long jarg1, i61850RootNode jarg1_, long jarg2, GOOSEControl jarg2_);
  public final static native long i61850RootNode_GetDSPointsEx__SWIG_2(long jarg1, i61850RootNode jarg1_, long jarg2, DataSet jarg2_);
  /**
   * Variant 0 searches from this root. Variant 1 further down is static and searches from an
   * explicit starting node.
   */
  public final static native long i61850RootNode_FindLogicalDevice__SWIG_0(long jarg1, i61850RootNode jarg1_, String jarg2);
  public final static native long i61850RootNode_GetLogsEx(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_FindLogByName(long jarg1, i61850RootNode jarg1_, String jarg2);
  public final static native long i61850RootNode_Get61400AlarmNodes(long jarg1, i61850RootNode jarg1_, boolean jarg2);
  public final static native long i61850RootNode_GetConnection(long jarg1, i61850RootNode jarg1_);
  public final static native int i61850RootNode_GetConnectionStatus(long jarg1, i61850RootNode jarg1_);
  /**
   * Removes every node not marked. Run the Mark... calls below first on everything to keep,
   * because whatever is left unmarked at this point is removed.
   */
  public final static native void i61850RootNode_RemoveAllNonMarkedNodes(long jarg1, i61850RootNode jarg1_);
  public final static native void i61850RootNode_MarkControlBlocksToKeep(long jarg1, i61850RootNode jarg1_, long jarg2, DataSetControlArray jarg2_);
  public final static native void i61850RootNode_MarkDataSetsToKeep(long jarg1, i61850RootNode jarg1_, long jarg2, DataSetArray jarg2_);
  public final static native void i61850RootNode_MarkDataAttribute(long jarg1, i61850RootNode jarg1_, long jarg2, DataAttribute jarg2_);
  /**
   * The static finders take a name or path plus the node to start from. They do not depend on a
   * root instance, so any node in the tree can be the starting point.
   */
  public final static native long i61850RootNode_FindChildOfAnyType(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindChildOfTypeDataAttributeOrDataObject(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindNodesAddr(String jarg1, long jarg2, Node jarg2_);
  public final static native String i61850RootNode_GetSCLReadInVersion(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetSCLReadInRevision(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetSCLReadInRelease(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetSCLNameSpacePrefix(long jarg1, i61850RootNode jarg1_);
  public final static native void i61850RootNode_GetSCLNameSpaceAttributes(long jarg1, i61850RootNode jarg1_, long jarg2, StringArray jarg2_, long jarg3, StringArray jarg3_);
  public final static native String i61850RootNode_GetRunningIEDName(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetRunningClientIEDName(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetRunningAPName(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetRunningIEDManufacturer(long jarg1, i61850RootNode jarg1_);
  public final static native String i61850RootNode_GetRunningIEDType(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_GetRootNode(long jarg1, i61850RootNode jarg1_);
  public final static native long i61850RootNode_FindDataAttribute(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindDataObject(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindLogicalNode(String jarg1, long jarg2, Node jarg2_);
  /**
   * A separate native symbol from FindLogicalNode. Keep the two distinct when calling.
   */
  public final static native long i61850RootNode_FindLogicalNode0(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindLogicalDevice__SWIG_1(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindReportControl(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindReportControlBuffered(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindReportControlUnbuffered(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindGooseControl(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindDataSet(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindLogControl(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_FindSettingControl(String jarg1, long jarg2, Node jarg2_);
  public final static native long i61850RootNode_CreateNewDataSet(long jarg1, i61850RootNode jarg1_);
  public final static native void delete_i61850RootNode(long jarg1);
  public final static native int ExtRef_GetNodeType(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetName(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native String ExtRef_GetName(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetDataPath(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native String ExtRef_GetDataPath(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetControlBlockPath(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native String ExtRef_GetControlBlockPath(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetIEDName(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native String ExtRef_GetIEDName(long jarg1, ExtRef jarg1_);
  public final static native long ExtRef_GetDataNode(long jarg1, ExtRef jarg1_);
  /**
   * The node handle and its wrapper must refer to the same object, the same rule as for the first
   * argument.
   */
  public final static native void ExtRef_SetDataNode(long jarg1, ExtRef jarg1_, long jarg2, Node jarg2_);
  public final static native String ExtRef_GetServiceType(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetServiceType(long jarg1, ExtRef jarg1_, String jarg2);
  public final static native long ExtRef_GetSrcControl(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetSrcControl(long jarg1, ExtRef jarg1_, long jarg2, DataSetControl jarg2_);
  public final static native String ExtRef_GetIntAddr(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetIntAddr(long jarg1, ExtRef jarg1_, String jarg2);
  /**
   * Writes into the caller-supplied DstAddress rather than returning a new object. The caller
   * keeps ownership of it.
   */
  public final static native void ExtRef_GetDstAddress(long jarg1, ExtRef jarg1_, long jarg2, DstAddress jarg2_);
  public final static native void ExtRef_SetDstAddress(long jarg1, ExtRef jarg1_, long jarg2, DstAddress jarg2_);
  public final static native String ExtRef_GetGOID(long jarg1, ExtRef jarg1_);
  public final static native String ExtRef_GetSVID(long jarg1, ExtRef jarg1_);
  public final static native boolean ExtRef_GetIsServerExtRef(long jarg1, ExtRef jarg1_);
  public final static native void ExtRef_SetIsServerExtRef(long jarg1, ExtRef jarg1_, boolean jarg2);
  public final static native void delete_ExtRef(long jarg1);
  public final static native int GOOSEControl_GetNodeType(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_IsEnabled(long jarg1, GOOSEControl jarg1_);
  /**
   * Local setters return a boolean, and the matching Write...ToServer call returns an int status.
   * Call the setter first so the write sends the updated value.
   */
  public final static native boolean GOOSEControl_Enable(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  public final static native int GOOSEControl_WriteEnableToServer(long jarg1, GOOSEControl jarg1_);
  /**
   * The configuration revision is carried as a long.
   */
  public final static native long GOOSEControl_GetConfRev(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetConfRev(long jarg1, GOOSEControl jarg1_, long jarg2);
  public final static native int GOOSEControl_WriteConfRevToServer(long jarg1, GOOSEControl jarg1_);
  public final static native String GOOSEControl_GetGOID(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetGOID(long jarg1, GOOSEControl jarg1_, String jarg2);
  public final static native int GOOSEControl_WriteGOIDToServer(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_GetNDSCom(long jarg1, GOOSEControl jarg1_);
  public final static native boolean GOOSEControl_SetNDSCom(long jarg1, GOOSEControl jarg1_, boolean jarg2);
  public final static native int GOOSEControl_WriteNDSComToServer(long jarg1, GOOSEControl jarg1_);
  public final static native void GOOSEControl_GetDstAddress(long jarg1, GOOSEControl jarg1_, long jarg2, DstAddress jarg2_);
  public final static native boolean GOOSEControl_SetDstAddress(long jarg1, GOOSEControl jarg1_, long jarg2, DstAddress jarg2_);
  public final static native int GOOSEControl_WriteDstAddressToServer(long jarg1, GOOSEControl jarg1_);
  /**
   * Check HasMinTime before calling GetMinTime. The value from GetMinTime is meaningful only when
   * HasMinTime returns true.
   */
  public final static native boolean GOOSEControl_HasMinTime(long jarg1, GOOSEControl jarg1_);
  public final static native long GOOSEControl_GetMinTime(long jarg1, GOOSEControl jarg1_);
  public final static native void delete_GOOSEControl(long jarg1);
}
